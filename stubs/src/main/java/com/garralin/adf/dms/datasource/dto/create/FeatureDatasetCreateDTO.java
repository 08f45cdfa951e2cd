package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.NameMapping;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's request to create a feature dataset from a template geodatabase:
 * target geodatabase, name, alias, schema, template, SRID, data phase and the template feature
 * classes to create under new names.
 */
@Data
public class FeatureDatasetCreateDTO {
    private String dsKey;
    private String name;
    private String aliasName;
    private String schemaName;
    private String templateFile;
    private Integer srid;
    private String dataPhase;
    private List<NameMapping> featureClassNameList;
}
