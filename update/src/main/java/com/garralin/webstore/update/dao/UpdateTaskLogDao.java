package com.garralin.webstore.update.dao;

import com.garralin.webstore.update.entity.UpdateTaskLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapped to table tbupdate_tasklog by UpdateDaoMapperTableRegister.
 */
public interface UpdateTaskLogDao {
    /**
     * delete by primary key
     *
     * @param id primaryKey
     * @return deleteCount
     */
    int deleteByPrimaryKey(Long id);

    /**
     * insert record
     *
     * @param record the record
     * @return insert count
     */
    int insert(UpdateTaskLog record);

    /**
     * insert record selective
     *
     * @param record the record
     * @return insert count
     */
    int insertSelective(UpdateTaskLog record);

    /**
     * select by primary key
     *
     * @param id primary key
     * @return object by primary key
     */
    UpdateTaskLog selectByPrimaryKey(Long id);

    /**
     * update record selective
     *
     * @param record the updated record
     * @return update count
     */
    int updateByPrimaryKeySelective(UpdateTaskLog record);

    /**
     * update record
     *
     * @param record the updated record
     * @return update count
     */
    int updateByPrimaryKey(UpdateTaskLog record);

    /**
     * Writes the whole list in one call; the mapper sees it under the name "list".
     */
    int batchInsert(@Param("list") List<UpdateTaskLog> list);

    /**
     * Returns all log rows of one task; MyBatis gives an empty list, not null, when none match.
     */
    List<UpdateTaskLog> selectByTaskId(@Param("taskId") Long taskId);
}
