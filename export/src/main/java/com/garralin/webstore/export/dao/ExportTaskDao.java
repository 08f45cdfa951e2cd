package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.entity.ExportTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbexport_task, keyed by a generated Integer id.
 */
public interface ExportTaskDao {

    int insert(ExportTask record);

    ExportTask selectByPrimaryKey(Integer id);

    int deleteByPrimaryKey(Integer id);

    /**
     * Leaves a null name or desc unchanged.
     */
    int updateBasicInfo(@Param("id") Integer id, @Param("name") String name, @Param("desc") String desc);

    /**
     * Writes status, progress, start time and end time.
     */
    int updateState(ExportTask record);

    /**
     * Every filter is optional (null lists, null keyword and null data type match all); failedOnly
     * keeps the tasks that ended failed. Sorted by creation time.
     */
    List<ExportTask> selectByFilter(@Param("status") List<Integer> status, @Param("failedOnly") boolean failedOnly,
                                    @Param("keyword") String keyword, @Param("dataType") Integer dataType,
                                    @Param("types") List<Integer> types, @Param("asc") boolean asc);
}
