/*
 * Filter carrying dataset IDs and a geometry as raw strings.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description: 时空查询过滤条件
 */

@Data
public class StQueryFilterDTO {
    /**
     * Comma-joined; nothing here splits them.
     */
    @ApiModelProperty("数据集ID,多个用逗号隔开")
    private String datasetIds;

    @ApiModelProperty("几何过滤条件")
    private String geometry;
}
