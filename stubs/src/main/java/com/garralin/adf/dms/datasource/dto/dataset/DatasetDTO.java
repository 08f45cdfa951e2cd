package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;

import lombok.Data;

/**
 * Stand-in for the platform's dataset details: id, name, alias, geodatabase key, DatasetTypeEnum
 * value, data source and data phase.
 */
@Data
public class DatasetDTO {
    private String id;
    private String name;
    private String aliasName;
    private String dsKey;
    private Integer type;
    private DataSourceDTO dataSource;
    private String dataPhase;
}
