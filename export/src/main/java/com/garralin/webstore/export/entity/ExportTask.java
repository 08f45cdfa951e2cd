/*
 * Row of the export task table, written by addTask and by the runner through updateState. frames
 * holds the de-duplicated frame list of a frame task, and range holds the WKT of a range task;
 * each task type leaves the other one null.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据提取任务
 *
 */
@Data
public class ExportTask implements Serializable {

    private Integer id;

    private String name;

    private String desc;

    private String templateId;

    private String templateName;

    /**
     * ExportDataTypeEnum
     */
    private Integer dataType;

    /**
     * ExportTaskTypeEnum
     */
    private Integer taskType;

    private Long indexLayerId;

    /**
     * 图幅号，多个用逗号隔开
     */
    private String frames;

    /**
     * 提取范围（WKT）
     */
    private String range;

    /**
     * TaskStatusEnum
     */
    private Integer status;

    private Integer progress;

    private Date createTime;

    private Date startTime;

    private Date endTime;
}
