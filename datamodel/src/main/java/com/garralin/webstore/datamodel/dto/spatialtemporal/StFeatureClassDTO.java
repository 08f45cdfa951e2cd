/*
 * Describes one spatio-temporal feature class. It gives the dataset and name, the incremental
 * layer, the field that identifies a record, the spatial reference and the phase. It also carries
 * the version-layer list.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class StFeatureClassDTO {

    @ApiModelProperty("数据集标识")
    private String datasetId;

    @ApiModelProperty("名称")
    private String name;

    /**
     * It is typed as Long, although its description calls it the spatio-temporal dataset
     * identifier.
     */
    @ApiModelProperty("时空数据集标识")
    private Long versionKey;

    @ApiModelProperty("增量层名称")
    private String workLayerName;

    private String workLayerDatasetId;

    @ApiModelProperty("用于唯一确定一条记录的字段")
    private String uniqueField;

    @ApiModelProperty("空间参考")
    private String spatial;

    @ApiModelProperty("存储自身及增量图层所在的数据集")
    private VersionDatasetInfo versionDatasetInfo;

    @ApiModelProperty("时相")
    private Date timestamp;

    @ApiModelProperty("版本层信息")
    private List<StHistoryVersionLayerDTO> historyVersions;
}
