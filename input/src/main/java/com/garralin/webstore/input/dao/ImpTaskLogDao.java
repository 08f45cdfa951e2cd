package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.dto.ImpTaskLogDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_task_log.
 */
public interface ImpTaskLogDao {

    int insert(ImpTaskLogDTO record);

    int deleteByTaskId(Long taskId);

    /**
     * itemType 为空时返回任务 id 下的全部日志，否则返回该层级下 id 对应的日志
     */
    List<ImpTaskLogDTO> selectLogs(@Param("itemType") Integer itemType, @Param("id") Long id);
}
