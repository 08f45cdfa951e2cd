/*
 * Carries one task log entry to API clients without the task id and layer name that UpdateTaskLog
 * holds, and @Data generates its accessors.
 */
package com.garralin.webstore.update.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class UpdateTaskLogItemDTO {

    @ApiModelProperty(value = "日志标识")
    private Long id;

    @ApiModelProperty(value = "日志内容")
    private String content;

    @ApiModelProperty(value = "时间")
    private Date time;

    @ApiModelProperty(value = "级别")
    private String level;
}
