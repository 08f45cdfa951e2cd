/*
 * Request body for creating a spatio-temporal dataset: the inherited feature-dataset fields plus,
 * for each layer, the field that uniquely identifies its features.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetCreateDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("创建时空数据集")
public class SpatialTemporalDatasetCreateDTO extends FeatureDatasetCreateDTO {

    @ApiModelProperty(value = "图层的要素唯一标识字段", required = true)
    private List<LayerGuidFieldDTO> layerGuidFieldList;
}
