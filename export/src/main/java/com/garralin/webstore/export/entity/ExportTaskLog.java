/*
 * One log entry of a run. unitId and dataId are null for task-level entries, and level holds the
 * runner's info or error text.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据提取日志
 *
 */
@Data
public class ExportTaskLog implements Serializable {

    private Integer id;

    private Integer taskId;

    private Integer unitId;

    private Integer dataId;

    /**
     * TaskItemTypeEnum：任务、任务单元或数据的日志
     */
    private Integer itemType;

    private String level;

    private String content;

    private Date createTime;
}
