/*
 * Describes one layer's update through its time phase before and after the change, as
 * java.util.Date values that may be null.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class UpdateRecordLayerDTO {
    @ApiModelProperty(value = "图层名称")
    private String layerName;

    @ApiModelProperty(value = "更新前时相")
    private Date preDateTime;

    @ApiModelProperty(value = "更新后时相")
    private Date postDateTime;
}
