/*
 * Reports one row of an update statistic: the dataset and group name, with counts of added,
 * modified and deleted features and their total.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.stat;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 更新统计结果
 */
@Data
public class UpdateStatResultDTO {
    @ApiModelProperty("数据集名称")
    private String datasetName;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("增加数量")
    private Integer addCount;

    @ApiModelProperty("修改数量")
    private Integer modifyCount;

    @ApiModelProperty("删除数量")
    private Integer deleteCount;

    /**
     * Set separately; this class does not sum the three counts.
     */
    @ApiModelProperty("合计")
    private Integer count;
}
