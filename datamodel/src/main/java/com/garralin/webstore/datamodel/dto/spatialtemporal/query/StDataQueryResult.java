/*
 * Holds one dataset's spatio-temporal query answer: its id and names, the returned field
 * definitions, the features found and a total count.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.query;

import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @description: 时空查询结果
 */

@Data
public class StDataQueryResult {
    @ApiModelProperty("数据集标识")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("字段")
    private List<ReturnField> fields;

    @ApiModelProperty("时空要素")
    private List<StFeatureResult> data;

    /**
     * Set on its own; nothing here ties it to the size of data.
     */
    @ApiModelProperty("总数")
    private Long total;
}
