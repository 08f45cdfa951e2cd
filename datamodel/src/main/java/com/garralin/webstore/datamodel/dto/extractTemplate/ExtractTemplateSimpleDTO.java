/*
 * Carries only a distribution template's id, name and description, without the layer list that
 * ExtractTemplateDTO adds.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 数据分发模板基本信息
 */
@Data
public class ExtractTemplateSimpleDTO {

    @ApiModelProperty("模板标识")
    private String id;

    @ApiModelProperty("模板名称")
    private String name;

    @ApiModelProperty("模板描述")
    private String desc;

}
