package com.garralin.webstore.export.service;

import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.github.pagehelper.PageInfo;

import java.util.List;

/**
 * Extraction tasks: a task takes the layers of an extract template, by frames of an index layer or
 * by a WKT range, into one local file geodatabase per unit under the output root.
 * status and taskTypes are comma-separated codes. pageIndex is 1-based for list, listDataUnit and
 * listData, and 0-based for getDetail and getTaskDataResults (the controller defaults).
 */
public interface ExportTaskService {

    PageInfo<ExportTask> list(int pageIndex, int rows, String sortType, String status, boolean success,
                              String keyword, Integer dataType, String taskTypes);

    Integer addTask(ExportParamsDTO dto);

    void update(Integer id, String name, String desc);

    void execute(Integer taskId);

    void stop(Integer taskId);

    void delete(Integer taskId);

    ExportTaskDTO getDetail(Integer taskId, Boolean withUnit, Integer pageIndex, Integer rows, String status, String keyword);

    ExportTaskDTO getDetail(Integer taskId);

    List<ExportTaskLog> getLogs(Integer taskId, Integer taskUnitId, Integer taskDataId);

    PageInfo<ExportTaskUnit> listDataUnit(int pageIndex, int rows, Integer taskId, String status, String keyword);

    PageInfo<ExportTaskDataResultDTO> getTaskDataResults(Integer taskId, Integer pageIndex, Integer rows, String status, String keyword);

    PageInfo<ExportTaskData> listData(int pageIndex, int rows, Integer taskUnitId);

    void downloadWordLogs(Integer taskId);

    void downloadExportData(Integer taskId);
}
