/*
 * One unit of a task. ImpTaskExecutor.runUnit sets it to Processing, clears message and endTime,
 * and then stores the final status, message and end time.
 */
package com.garralin.webstore.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 入库任务单元：一个图幅的文件型空间库（表 tbimp_task_unit）
 */
@Data
public class ImpTaskItemDTO {

    @ApiModelProperty("单元id")
    private Long id;

    @ApiModelProperty("任务id")
    private Long taskId;

    @ApiModelProperty("单元名称（图幅号）")
    private String name;

    /**
     * The executor opens this path as a file geodatabase and reads the name plus .txt from its
     * parent folder.
     */
    @ApiModelProperty("空间库路径")
    private String path;

    @ApiModelProperty("状态，见TaskStatusEnum")
    private Integer status;

    @ApiModelProperty("执行信息")
    private String message;

    @ApiModelProperty("开始时间")
    private Date startTime;

    @ApiModelProperty("结束时间")
    private Date endTime;
}
