/*
 * Describes one layer of an extract template: the source layer found by resource node and dataset,
 * its data phase, a filter condition, and the target layer name.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class ExtractTemplateLayerDTO {

    @ApiModelProperty("资源目录节点标识")
    private String resNodeId;

    @ApiModelProperty("数据集标识")
    private String datasetId;

    @ApiModelProperty("源图层名称")
    private String srcName;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("目标图层名称")
    private String targetName;

    @ApiModelProperty("过滤条件")
    private String condition;

    /**
     * Each element pairs one source field with a target field and its mapping rule.
     */
    @ApiModelProperty("字段映射")
    private List<ExtractTemplateFieldDTO> fieldsMapping;

}
