/*
 * Carries a distribution template's full detail to API clients: its id, name, description and the
 * typed list of layers it contains.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 数据分发模板详情
 */
@Data
public class ExtractTemplateDTO {

    @ApiModelProperty("模板标识")
    private String id;

    @ApiModelProperty("模板名称")
    private String name;

    @ApiModelProperty("模板描述")
    private String desc;

    @ApiModelProperty("模板图层")
    private List<ExtractTemplateLayerDTO> layers;

}
