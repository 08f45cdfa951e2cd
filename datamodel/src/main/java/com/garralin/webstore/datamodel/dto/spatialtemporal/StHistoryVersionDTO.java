/*
 * Carries one history version and its layers for API output; Lombok generates the accessors and
 * the Swagger annotations document each field.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class StHistoryVersionDTO {
    @ApiModelProperty(value = "版本名称")
    private String versionName;

    @ApiModelProperty(value = "版本别名")
    private String versionAliasName;

    @ApiModelProperty(value = "数据源标识")
    private String dsKey;

    /**
     * Set on its own; nothing here ties it to the size of layers.
     */
    @ApiModelProperty(value = "图层数")
    private Integer layerCount;

    @ApiModelProperty(value = "版本图层")
    private List<StHistoryVersionLayerDTO> layers;
}
