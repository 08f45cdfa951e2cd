package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.dto.ImpTaskDataResultDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_task_data, one row per feature class copied in a unit.
 */
public interface ImpTaskDataDao {

    int insert(ImpTaskDataResultDTO record);

    int deleteByUnitId(Long unitId);

    int deleteByTaskId(Long taskId);

    /**
     * keyword 匹配图层名称或图幅号
     */
    List<ImpTaskDataResultDTO> selectByTaskId(@Param("taskId") Long taskId, @Param("status") List<Integer> status,
                                              @Param("keyword") String keyword);
}
