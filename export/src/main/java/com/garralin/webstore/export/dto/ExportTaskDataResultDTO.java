/*
 * One row of the extraction results query: a data row joined with its unit, so the unit's name
 * comes along. The service pages these rows with a 0-based page index and filters them by status
 * and by a keyword on the unit or target name.
 */
package com.garralin.webstore.export.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 数据提取结果：每个任务单元中每个模板图层的提取情况
 */
@Data
public class ExportTaskDataResultDTO {

    @ApiModelProperty("任务数据标识")
    private Integer id;

    @ApiModelProperty("任务单元标识")
    private Integer unitId;

    @ApiModelProperty("任务单元名称（图幅号）")
    private String unitName;

    @ApiModelProperty("源数据集标识")
    private String datasetId;

    @ApiModelProperty("目标图层名称")
    private String targetName;

    @ApiModelProperty(value = "状态", notes = "com.garralin.webstore.input.constant.TaskStatusEnum")
    private Integer status;

    @ApiModelProperty("提取要素数")
    private Integer featureCount;

    @ApiModelProperty("提取信息")
    private String message;

    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;
}
