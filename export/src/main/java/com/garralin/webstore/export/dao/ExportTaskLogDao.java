/*
 * MyBatis mapper for the export log rows. The runner inserts one row per step, and the service
 * lists rows by any mix of task, unit and data id or drops all rows of a task.
 */
package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.entity.ExportTaskLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbexport_tasklog.
 */
public interface ExportTaskLogDao {

    int insert(ExportTaskLog record);

    /**
     * Each id is optional. In insertion order.
     */
    List<ExportTaskLog> selectByFilter(@Param("taskId") Integer taskId, @Param("unitId") Integer unitId,
                                       @Param("dataId") Integer dataId);

    int deleteByTaskId(Integer taskId);
}
