package com.garralin.adf.dms.datasource.dto.query;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the platform's statistics of one group: the group values by group field (as text)
 * and the statistic by field (as Double).
 */
@Data
public class StatQueryResultDTO {
    private Map<String, Object> groups;
    private Map<String, Object> values;
}
