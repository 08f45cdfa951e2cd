package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

/**
 * Stand-in for the platform's query parameters: an SQL condition, a WKT geometry the features
 * must intersect, the fields to return (comma list, null for all), the page (0-based index, rows;
 * no rows for all), and whether to return geometries and the total count.
 */
@Data
public class QueryFilterDTO {
    private String condition;
    private String geometry;
    private String fields;
    private Integer pageIndex;
    private Integer rows;
    private Boolean returnGeometry;
    private Boolean returnCount;
}
