/*
 * Carries one update task's fields to API clients, with Swagger annotations describing each, and
 * Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.garralin.webstore.update.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * Filled from UpdateTask by property name, plus the time cost.
 */
@Data
public class UpdateTaskDTO {

    @ApiModelProperty(value = "任务标识")
    private Long id;

    @ApiModelProperty(value = "任务名称")
    private String name;

    @ApiModelProperty(value = "任务类型", notes = "com.garralin.webstore.update.constant.UpdateTaskTypeEnum")
    private Integer taskType;

    /**
     * Holds a TaskStatusEnum code from 0 (Ready) to 4 (FinishedFailed), and
     * TaskStatusEnum.getByValue reads an unknown or null code as Ready rather than null.
     */
    @ApiModelProperty(value = "任务状态", notes = "com.garralin.webstore.update.constant.TaskStatusEnum")
    private Integer status;

    @ApiModelProperty(value = "任务参数")
    private String param;

    @ApiModelProperty(value = "进度")
    private Integer progress;

    @ApiModelProperty(value = "开始时间")
    private Date startTime;

    @ApiModelProperty(value = "结束时间")
    private Date endTime;

    @ApiModelProperty(value = "是否成功")
    private Integer succeed;

    @ApiModelProperty(value = "任务日志")
    private String log;

    @ApiModelProperty(value = "创建时间")
    private Date createDateTime;

    @ApiModelProperty(value = "创建人")
    private String createPerson;

    @ApiModelProperty(value = "负责人")
    private String resPerson;

    @ApiModelProperty(value = "描述")
    private String description;

    /**
     * This is preformatted text rather than a number, so clients show it as given, and nothing in
     * this class computes it.
     */
    @ApiModelProperty(value = "耗时")
    private String timeCost;
}
