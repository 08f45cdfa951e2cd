/*
 * Carries export filter criteria: map sheet numbers, data types, a data phase and a dataset
 * identifier. Lombok generates the accessors, equals and toString.
 */
package com.garralin.webstore.datamodel.dto.metaData;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ExportFilterDTO {
    @ApiModelProperty(value = "图幅号")
    private List<String> frames;

    @ApiModelProperty(value = "数据类型")
    private List<String> types;

    @ApiModelProperty(value = "时相")
    private String dataPhase;

    @ApiModelProperty(value = "数据集标识")
    private String datasetId;
}
