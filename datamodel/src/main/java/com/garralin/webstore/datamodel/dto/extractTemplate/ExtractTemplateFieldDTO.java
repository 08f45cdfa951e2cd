/*
 * Holds one field mapping: a source field name, the target field name it maps to, and a mapping
 * rule code.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ExtractTemplateFieldDTO {

    @ApiModelProperty("源字段名称")
    private String srcFieldName;

    @ApiModelProperty("目标字段名称")
    private String targetFieldName;

    @ApiModelProperty("映射规则")
    private String mappingCode;

}
