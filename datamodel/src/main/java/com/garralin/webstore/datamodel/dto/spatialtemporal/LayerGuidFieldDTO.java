/*
 * Pairs a target name with the name of the field that uniquely identifies each feature in that
 * layer.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "图层的要素唯一标识字段")
public class LayerGuidFieldDTO {

    @ApiModelProperty(value = "目标名称")
    private String targetName;

    @ApiModelProperty(value = "要素唯一标识字段名称")
    private String guidFieldName;
}
