package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbexport_taskdata (the results query joins tbexport_taskunit).
 */
public interface ExportTaskDataDao {

    int insert(ExportTaskData record);

    List<ExportTaskData> selectByTaskId(Integer taskId);

    List<ExportTaskData> selectByUnitId(Integer unitId);

    /**
     * status is optional; keyword matches the unit name or the target name.
     */
    List<ExportTaskDataResultDTO> selectResults(@Param("taskId") Integer taskId, @Param("status") List<Integer> status,
                                                @Param("keyword") String keyword);

    /**
     * Writes status, feature count, message, start time and end time.
     */
    int updateState(ExportTaskData record);

    int resetByTaskId(Integer taskId);

    int deleteByTaskId(Integer taskId);
}
