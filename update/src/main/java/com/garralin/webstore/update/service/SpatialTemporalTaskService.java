package com.garralin.webstore.update.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.update.dto.UpdateTaskDTO;
import com.garralin.webstore.update.dto.UpdateTaskLogDTO;
import com.garralin.webstore.update.dto.create.UpdateTaskCreateDTO;

import java.util.List;

/**
 * Service for update tasks: creation, execution, deletion, paged listing and log retrieval. The
 * Long ids accepted by the other methods are the ones returned by addTask.
 */
public interface SpatialTemporalTaskService {

    /**
     * 创建更新任务
     *
     * @param createDTO
     * @return
     */
    Long addTask(UpdateTaskCreateDTO createDTO);


    /**
     * 获取任务详情
     *
     * @param taskId
     * @return
     */
    UpdateTaskDTO getTaskDetail(Long taskId);

    /**
     * 执行更新任务
     *
     * @param taskId
     */
    void executeTask(Long taskId);

    /**
     * 删除任务
     *
     * @param taskId
     */
    void deleteTask(Long taskId);

    /**
     * 查询更新任务
     *
     * @param pageIndex
     * @param rows
     * @param status
     * @param types
     * @param keyword
     * @return
     */
    PageList<UpdateTaskDTO> list(int pageIndex, int rows, String status, String types, String keyword);

    /**
     * 获取任务日志
     *
     * @param taskId
     * @return
     */
    List<UpdateTaskLogDTO> getTaskLogs(Long taskId);

    /**
     * 下载查询任务日志
     *
     * @param taskId
     */
    void downloadLogs(Long taskId);
}
