/*
 * Request body for creating an export task. addTask reads indexLayerId and frames only for
 * taskType 0 and range only for taskType 1. A null dataType is taken as vector data.
 */
package com.garralin.webstore.export.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 数据提取任务创建DTO
 */
@Data
public class ExportParamsDTO {

    @ApiModelProperty("任务名称")
    private String name;

    @ApiModelProperty("任务描述")
    private String desc;

    @ApiModelProperty(value = "提取模板标识", required = true)
    private String templateId;

    @ApiModelProperty("数据类型（0：矢量数据），不设置时为矢量数据")
    private Integer dataType;

    @ApiModelProperty(value = "提取方式（0：按图幅提取，1：按范围提取）", required = true)
    private Integer taskType;

    @ApiModelProperty("接图表标识（按图幅提取）")
    private Long indexLayerId;

    @ApiModelProperty("图幅号，多个用逗号隔开（按图幅提取）")
    private String frames;

    @ApiModelProperty("提取范围，WKT（按范围提取）")
    private String range;
}
