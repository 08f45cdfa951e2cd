package com.garralin.webstore.input.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDTO;
import com.garralin.webstore.input.dto.ImpTaskDataResultDTO;
import com.garralin.webstore.input.dto.ImpTaskEditDTO;
import com.garralin.webstore.input.dto.ImpTaskItemDTO;
import com.garralin.webstore.input.dto.ImpTaskLogDTO;

import java.util.List;

/**
 * Import tasks. Every pageIndex is 0-based; status filters are comma-separated TaskStatusEnum codes.
 */
public interface ImpTaskService {

    /**
     * taskTypes is a comma-separated list of schema types.
     */
    PageList<ImpTaskDTO> list(Integer pageIndex, Integer rows, String status, String keyword, String taskTypes);

    /**
     * The execution summary, plus a page of units when withUnit is set.
     */
    ImpTaskDTO getTask(Long taskId, Boolean withUnit, Integer pageIndex, Integer rows, String status, String keyword);

    /**
     * The task with its unit counts per status.
     */
    ImpTaskDTO getTask(Long taskId);

    Long createTask(ImpTaskCreateDTO dto);

    void startTask(Long taskId);

    void stopTask(Long taskId);

    void deleteTask(Long taskId);

    PageList<ImpTaskItemDTO> listDataUnit(Integer pageIndex, Integer rows, Long taskId, String status, String keyword);

    /**
     * Without a type, all logs of the task with this id; else the logs of that task, unit or data id.
     */
    List<ImpTaskLogDTO> getTaskLog(Long id, TaskItemTypeEnum type);

    PageList<ImpTaskDataResultDTO> getTaskDataResults(Long taskId, Integer pageIndex, Integer rows, String status, String keyword);

    /**
     * Writes the data results of the task as an .xls file to the current response.
     */
    void exportTaskDataResults(Long taskId);

    void updateTaskBasicInfo(ImpTaskEditDTO dto);
}
