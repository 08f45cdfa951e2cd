/*
 * Carries the fields a client sends to create an import task. createUser is marked hidden, so the
 * Swagger model does not show it to clients.
 */
package com.garralin.webstore.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 入库任务创建DTO
 */
@Data
public class ImpTaskCreateDTO {

    @ApiModelProperty("任务名称")
    private String name;

    @ApiModelProperty("入库方案id")
    private Long schemaId;

    @ApiModelProperty("数据路径（上传目录下的相对路径）")
    private String path;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("任务描述")
    private String description;

    @ApiModelProperty(value = "创建人", hidden = true)
    private String createUser;
}
