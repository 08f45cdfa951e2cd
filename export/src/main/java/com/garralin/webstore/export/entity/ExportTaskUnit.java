/*
 * One unit of an export task. Its name also names the unit's geodatabase file, and during a run
 * featureCount adds up the counts of its data rows.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据提取任务单元（一个图幅或一个范围，输出一个本地文件空间库）
 *
 */
@Data
public class ExportTaskUnit implements Serializable {

    private Integer id;

    private Integer taskId;

    /**
     * 图幅号；按范围提取时为 range
     */
    private String name;

    /**
     * 单元范围（WKT）
     */
    private String geometry;

    private Integer status;

    private Integer featureCount;

    private Date startTime;

    private Date endTime;
}
