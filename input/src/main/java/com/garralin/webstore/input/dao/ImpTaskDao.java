package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.dto.ImpTaskDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_task. Status changes go through updateStatus, which only moves a task out of
 * the given states, so a stop request is never overwritten by the runner.
 */
public interface ImpTaskDao {

    int insert(ImpTaskDTO record);

    int deleteByPrimaryKey(Long id);

    ImpTaskDTO selectByPrimaryKey(Long id);

    int updateBasicInfo(ImpTaskDTO record);

    /**
     * 更新进度、开始时间和结束时间（不改状态）
     */
    int updateRunInfo(ImpTaskDTO record);

    /**
     * 仅当任务当前状态在 fromStatus 中时改为 status
     *
     * @return 更新行数
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status, @Param("fromStatus") List<Integer> fromStatus);

    /**
     * 按状态、任务类型和名称查询，各条件均可为空
     */
    List<ImpTaskDTO> selectByFilter(@Param("status") List<Integer> status, @Param("types") List<String> types,
                                    @Param("keyword") String keyword);
}
