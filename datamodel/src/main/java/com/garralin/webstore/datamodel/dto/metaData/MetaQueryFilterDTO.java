/*
 * Holds the filter criteria for a metadata query. The ids and the phase are single values, while
 * map sheet numbers and data types are lists. Lombok @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.garralin.webstore.datamodel.dto.metaData;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaQueryFilterDTO {

    @ApiModelProperty(value = "数据集id")
    private String datasetId;

    @ApiModelProperty(value = "元数据表id")
    private String metaDatasetId;

    @ApiModelProperty(value = "图幅号")
    private List<String> frames;

    @ApiModelProperty(value = "数据类型")
    private List<String> types;

    @ApiModelProperty(value = "时相")
    private String dataPhase;
}
