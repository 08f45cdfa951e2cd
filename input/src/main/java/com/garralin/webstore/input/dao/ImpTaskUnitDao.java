/*
 * MyBatis mapper for task units, used by ImpTaskExecutor. It loads all units of a task, saves each
 * unit's status, message and times by id, and reads the bare status list that decides task
 * success.
 */
package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.dto.ImpTaskItemDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_task_unit, one row per file geodatabase of a task.
 */
public interface ImpTaskUnitDao {

    int insert(ImpTaskItemDTO record);

    int updateByPrimaryKey(ImpTaskItemDTO record);

    int deleteByTaskId(Long taskId);

    List<ImpTaskItemDTO> selectByTaskId(@Param("taskId") Long taskId, @Param("status") List<Integer> status,
                                        @Param("keyword") String keyword);

    List<Integer> selectStatusByTaskId(Long taskId);
}
