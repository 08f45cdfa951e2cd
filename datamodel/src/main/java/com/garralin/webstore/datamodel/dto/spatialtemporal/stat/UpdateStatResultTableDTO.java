/*
 * Describes an update-statistics table: flags for which columns show, a name-column title, and the
 * result rows.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.stat;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class UpdateStatResultTableDTO {
    @ApiModelProperty("是否显示数据集列")
    private Boolean displayDatasetNameNow;

    @ApiModelProperty("名称列的列名")
    private String nameTile;

    @ApiModelProperty("是否展示 增加 列")
    private Boolean displayAdd;

    @ApiModelProperty("是否展示 删除 列")
    private Boolean displayDelete;

    @ApiModelProperty("是否展示 修改 列")
    private Boolean displayModify;

    /**
     * Package-private field, yet Lombok still generates public accessors for it.
     */
    @ApiModelProperty("统计结果")
    List<UpdateStatResultDTO> statResult;
}
