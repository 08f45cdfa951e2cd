/*
 * Task row plus view fields for unit counts and a page of units. The executor reads schemaId and
 * dataPhase, saves startTime, endTime and progress through updateRunInfo, and changes status only
 * through the conditional updateStatus.
 */
package com.garralin.webstore.input.dto;

import com.garralin.adf.gis.basic.PageList;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.Map;

/**
 * 入库任务（表 tbimp_task）
 */
@Data
public class ImpTaskDTO {

    @ApiModelProperty("任务id")
    private Long id;

    @ApiModelProperty("任务名称")
    private String name;

    @ApiModelProperty("入库方案id")
    private Long schemaId;

    @ApiModelProperty("任务类型（入库方案分组）")
    private String taskType;

    @ApiModelProperty("数据路径")
    private String path;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("任务状态，见TaskStatusEnum")
    private Integer status;

    /**
     * Set by the executor as done units times 100 divided by all units, using integer division.
     * For example, 3 of 7 gives 42.
     */
    @ApiModelProperty("进度（0-100）")
    private Integer progress;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("开始时间")
    private Date startTime;

    /**
     * Cleared and saved when a run starts, and written again in the run's finally block. It is
     * null while a run is under way.
     */
    @ApiModelProperty("结束时间")
    private Date endTime;

    @ApiModelProperty("任务描述")
    private String description;

    @ApiModelProperty("任务单元总数")
    private Integer unitCount;

    /**
     * Keys are status integers. For example, {3: 5, 4: 1} means five units succeeded and one
     * failed.
     */
    @ApiModelProperty("各状态的任务单元数（键为TaskStatusEnum值）")
    private Map<Integer, Integer> unitStatusCount;

    @ApiModelProperty("任务单元")
    private PageList<ImpTaskItemDTO> units;
}
