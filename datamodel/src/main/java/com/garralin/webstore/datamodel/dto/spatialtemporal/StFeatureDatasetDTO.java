/*
 * Describes a spatio-temporal feature dataset by name, dataset id and data source key, with its
 * feature classes nested as subsets.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class StFeatureDatasetDTO {

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("数据集标识")
    private String datasetId;

    @ApiModelProperty("数据源标识")
    private String dsKey;

    @ApiModelProperty("子数据集")
    private List<StFeatureClassDTO> subsets;
}
