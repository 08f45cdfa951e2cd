package com.garralin.adf.dms.catalog.dto.query;

import lombok.Data;

/**
 * Stand-in for the platform's single statistic value: the statistic field, its group and the value.
 */
@Data
public class StatQuerySingleResultDTO {
    private String name;
    private String groupName;
    private Double value;
}
