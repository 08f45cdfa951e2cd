/*
 * Describes one historical version of a layer for API responses: the version record id, the owning
 * dataset, names, version time, spatial reference text and a description; Lombok supplies the
 * accessors.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 历史版本图层
 */
@Data
public class StHistoryVersionLayerDTO {

    @ApiModelProperty("版本记录标识")
    private Long id;

    @ApiModelProperty("数据集标识")
    private String datasetId;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("版本时间")
    private Date versionTime;

    @ApiModelProperty("空间参考")
    private String spatial;

    @ApiModelProperty("描述")
    private String description;
}
