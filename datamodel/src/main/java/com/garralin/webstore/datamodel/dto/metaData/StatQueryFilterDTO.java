/*
 * Holds a statistics query. It has the same sheet, type, phase and dataset filters as the export
 * filter, plus the required fields, method and precision and an optional grouping.
 */
package com.garralin.webstore.datamodel.dto.metaData;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class StatQueryFilterDTO {

    @ApiModelProperty(value = "图幅号")
    private List<String> frames;

    @ApiModelProperty(value = "数据类型")
    private List<String> types;

    @ApiModelProperty(value = "时相")
    private String dataPhase;

    @ApiModelProperty(value = "数据集标识")
    private String datasetId;

    @ApiModelProperty(value = "统计字段，多个用逗号隔开", required = true)
    private String fields;

    @ApiModelProperty(value = "分组字段")
    private String groupBy;

    /**
     * Holds a StatMethodEnum code, for example 5 for Average; codes are not contiguous.
     */
    @ApiModelProperty(value = "统计方法", notes = "com.garralin.webstore.datamodel.dto.metaData", required = true)
    private Integer statMethod;

    @ApiModelProperty(value = "小数位数", required = true)
    private Integer precision;
}
