/*
 * Holds a task id with a new name and description, the two basic fields it lets a caller change.
 */
package com.garralin.webstore.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 入库任务基本信息修改DTO
 */
@Data
public class ImpTaskEditDTO {

    @ApiModelProperty("任务id")
    private Long id;

    @ApiModelProperty("任务名称")
    private String name;

    @ApiModelProperty("任务描述")
    private String description;
}
