/*
 * Groups a spatio-temporal dataset's history versions, each an StHistoryVersionDTO that holds its
 * own list of layers.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class StHistoryVersionFeatureDatasetDTO {
    @ApiModelProperty(value = "时空数据集名称")
    private String name;

    @ApiModelProperty(value = "时空数据集ID")
    private String datasetId;

    @ApiModelProperty(value = "图层数")
    private Integer layerCount;

    @ApiModelProperty(value = "时空数据集版本")
    List<StHistoryVersionDTO> versions;
}
