package com.garralin.adf.dms.datasource.dto.query;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the platform's queried feature: object id, WKT geometry and attributes by field name.
 */
@Data
public class FeatureResult {
    private Long objectId;
    private String geometry;
    private Map<String, Object> attributes;
}
