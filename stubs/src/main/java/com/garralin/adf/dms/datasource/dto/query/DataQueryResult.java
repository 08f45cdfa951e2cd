package com.garralin.adf.dms.datasource.dto.query;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's query result: the dataset queried, the returned fields, the
 * features of the page and, when asked for, the total count.
 */
@Data
public class DataQueryResult {
    private String id;
    private String name;
    private String aliasName;
    private List<ReturnField> fields;
    private List<FeatureResult> data;
    private Long total;
}
