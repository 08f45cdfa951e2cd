package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.entity.ExportTaskUnit;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbexport_taskunit.
 */
public interface ExportTaskUnitDao {

    int insert(ExportTaskUnit record);

    /**
     * status and keyword (name) are optional. Ordered by id.
     */
    List<ExportTaskUnit> selectByTaskId(@Param("taskId") Integer taskId, @Param("status") List<Integer> status,
                                        @Param("keyword") String keyword);

    /**
     * Writes status, feature count, start time and end time.
     */
    int updateState(ExportTaskUnit record);

    /**
     * Sets every unit of the task back to Ready, with no count and no times.
     */
    int resetByTaskId(Integer taskId);

    int deleteByTaskId(Integer taskId);
}
