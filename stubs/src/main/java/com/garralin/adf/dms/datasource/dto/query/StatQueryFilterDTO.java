package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

/**
 * Stand-in for the platform's statistics parameters: the method (0 count, 1 sum, 2 max, 4 min,
 * 5 average, 6 count of distinct values), the fields (comma list), the group fields (comma
 * list), the decimal places of the values and an SQL condition.
 */
@Data
public class StatQueryFilterDTO {
    private Integer statMethod;
    private String fields;
    private String groupBy;
    private Integer precision;
    private String condition;
}
