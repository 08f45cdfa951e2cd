package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

/**
 * Stand-in for the platform's data-source details: a geodatabase key or the vector tile server, by
 * its key and name.
 */
@Data
public class DataSourceDTO {
    private String key;
    private String name;
}
