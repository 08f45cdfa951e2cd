/*
 * One row per source feature class of a unit, inserted once by ImpTaskExecutor.copyFeatureClass
 * after the copy. A rerun of the unit deletes its earlier rows first.
 */
package com.garralin.webstore.input.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 入库数据结果：一个单元中一个要素类的入库结果（表 tbimp_task_data）
 */
@Data
public class ImpTaskDataResultDTO {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("任务id")
    private Long taskId;

    @ApiModelProperty("单元id")
    private Long unitId;

    @ApiModelProperty("单元名称（图幅号）")
    private String unitName;

    @ApiModelProperty("图层名称")
    private String name;

    /**
     * The three counts come from the copy result and stay null when the target layer is missing.
     */
    @ApiModelProperty("要素总数")
    private Long totalCount;

    @ApiModelProperty("成功数")
    private Long successCount;

    @ApiModelProperty("失败数")
    private Long failCount;

    @ApiModelProperty("状态，见TaskStatusEnum")
    private Integer status;

    @ApiModelProperty("执行信息")
    private String message;
}
