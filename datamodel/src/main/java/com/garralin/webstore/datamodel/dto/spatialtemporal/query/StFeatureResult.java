/*
 * Groups a feature's string identifier with its list of update entries, each a feature result plus
 * a date.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @description: 时空查询出的要素结果
 */

@Data
public class StFeatureResult {
    @ApiModelProperty("唯一标识")
    private String guid;

    @ApiModelProperty("时空信息")
    private List<FeatureUpdateInfo> updateInfos;
}
