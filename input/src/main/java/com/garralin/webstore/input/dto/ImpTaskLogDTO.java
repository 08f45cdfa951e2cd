/*
 * One log line at task, unit or data level, where itemType and itemId say what it is about. The
 * executor sets taskId on every line, so a whole task's logs can be deleted together.
 */
package com.garralin.webstore.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 入库任务日志（表 tbimp_task_log）
 */
@Data
public class ImpTaskLogDTO {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("任务id")
    private Long taskId;

    @ApiModelProperty("日志层级，见TaskItemTypeEnum")
    private Integer itemType;

    @ApiModelProperty("任务、单元或数据的id")
    private Long itemId;

    @ApiModelProperty("任务、单元或数据的名称")
    private String itemName;

    @ApiModelProperty("日志内容")
    private String content;

    @ApiModelProperty("时间")
    private Date createTime;
}
