/*
 * Detail view of an export task that getDetail returns. The task's own columns are copied in by
 * BeanUtils through matching property names, so a field renamed on one side is no longer filled.
 * The four counts are summed over all units of the task. units and unitTotal are filled only when
 * units are asked for: they hold one page filtered by status and keyword, while the counts ignore
 * those filters.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.entity.ExportTaskUnit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 数据提取任务详情：任务信息、执行情况，以及按需查询的一页任务单元
 */
@Data
public class ExportTaskDTO {

    @ApiModelProperty("任务标识")
    private Integer id;

    @ApiModelProperty("任务名称")
    private String name;

    @ApiModelProperty("任务描述")
    private String desc;

    @ApiModelProperty("提取模板标识")
    private String templateId;

    @ApiModelProperty("提取模板名称")
    private String templateName;

    @ApiModelProperty("数据类型（0：矢量数据）")
    private Integer dataType;

    @ApiModelProperty("提取方式（0：按图幅提取，1：按范围提取）")
    private Integer taskType;

    @ApiModelProperty("接图表标识")
    private Long indexLayerId;

    @ApiModelProperty("图幅号")
    private String frames;

    @ApiModelProperty("提取范围（WKT）")
    private String range;

    @ApiModelProperty(value = "任务状态", notes = "com.garralin.webstore.input.constant.TaskStatusEnum")
    private Integer status;

    @ApiModelProperty("进度（0-100）")
    private Integer progress;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;

    @ApiModelProperty("任务单元总数")
    private Integer unitCount;

    @ApiModelProperty("执行成功的任务单元数")
    private Integer successUnitCount;

    @ApiModelProperty("执行失败的任务单元数")
    private Integer failedUnitCount;

    @ApiModelProperty("已提取的要素总数")
    private Integer featureCount;

    @ApiModelProperty("任务单元（查询任务单元时）")
    private List<ExportTaskUnit> units;

    @ApiModelProperty("符合条件的任务单元总数（查询任务单元时）")
    private Long unitTotal;
}
