/*
 * Filter for update statistics by datasets, config, update type and time range.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.stat;

import lombok.Data;

import java.util.List;

/**
 * 更新统计过滤条件
 */

@Data
public class UpdateStatFilterDTO {
    private List<String> datasetIdList;
    private String dsKey;
    private String statConfigId;
    private String updateType;
    /**
     * Start and end stay unparsed strings.
     */
    private String startTime;
    private String endTime;
    private Boolean updateStatResult;
}
