/*
 * Pairs a layer name with its log entries for API responses.
 */
package com.garralin.webstore.update.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class UpdateTaskLogDTO {

    @ApiModelProperty(value = "图层名称")
    private String layerName;

    @ApiModelProperty(value = "日志")
    private List<UpdateTaskLogItemDTO> logs;
}
