/*
 * Input for creating an update task, without the id, status, progress, times and log that
 * UpdateTaskDTO carries.
 */
package com.garralin.webstore.update.dto.create;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 更新任务创建DTO
 */
@Data
public class UpdateTaskCreateDTO {

    @ApiModelProperty(value = "任务名称")
    private String name;

    /**
     * required = true only marks the field in the Swagger docs, and nothing here rejects a null
     * value.
     */
    @ApiModelProperty(value = "任务类型", notes = "com.garralin.webstore.update.constant.UpdateTaskTypeEnum", required = true)
    private Integer taskType;

    @ApiModelProperty(value = "任务参数（JSON）", required = true)
    private String param;

    @ApiModelProperty(value = "创建人")
    private String createPerson;

    @ApiModelProperty(value = "负责人")
    private String resPerson;

    @ApiModelProperty(value = "描述")
    private String description;
}
