/*
 * Row for one template layer inside one unit, copied from the template when the task is created.
 * The runner updates its status, feature count, message and times while it copies that layer.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据提取任务数据：一个任务单元中的一个模板图层
 *
 */
@Data
public class ExportTaskData implements Serializable {

    private Integer id;

    private Integer taskId;

    private Integer unitId;

    private String datasetId;

    private String targetName;

    /**
     * 模板图层的过滤条件（where 子句）
     */
    private String filterCondition;

    /**
     * 模板图层的字段映射（ExtractTemplateFieldDTO 的 JSON 数组）
     */
    private String fieldsMapping;

    private Integer status;

    private Integer featureCount;

    private String message;

    private Date startTime;

    private Date endTime;
}
