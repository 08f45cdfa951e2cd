/*
 * Extends the metadata query filter with statistics settings: the fields to aggregate, an optional
 * grouping field, a method code and the number of decimal places.
 */
package com.garralin.webstore.datamodel.dto.metaData;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode also compare the inherited filter fields, such as the
 * dataset id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MetaStatQueryFilterDTO extends MetaQueryFilterDTO {

    @ApiModelProperty(value = "统计字段，多个用逗号隔开", required = true)
    private String fields;

    @ApiModelProperty(value = "分组字段")
    private String groupBy;

    //com.garralin.adf.dms.catalog.constant.StatMethodEnum
    @ApiModelProperty(value = "统计方法", notes = "com.garralin.adf.dms.catalog.constant.StatMethodEnum", required = true)
    private Integer statMethod;

    @ApiModelProperty(value = "小数位数", required = true)
    private Integer precision;
}
