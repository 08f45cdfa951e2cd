package com.garralin.webstore.update.dao;

import com.garralin.webstore.update.entity.UpdateTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapped to table tbupdate_task by UpdateDaoMapperTableRegister. selectByTaskName returns a single
 * row, and MyBatis throws when a query for one object finds several, so task names must stay
 * unique. selectByStatus filters on lists of int codes for status and type, with an optional
 * keyword.
 */
public interface UpdateTaskDao {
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
    int insert(UpdateTask record);

    /**
     * insert record selective
     *
     * @param record the record
     * @return insert count
     */
    int insertSelective(UpdateTask record);

    /**
     * select by primary key
     *
     * @param id primary key
     * @return object by primary key
     */
    UpdateTask selectByPrimaryKey(Long id);

    /**
     * update record selective
     *
     * @param record the updated record
     * @return update count
     */
    int updateByPrimaryKeySelective(UpdateTask record);

    /**
     * update record
     *
     * @param record the updated record
     * @return update count
     */
    int updateByPrimaryKey(UpdateTask record);

    /**
     * 按任务名称查询任务
     *
     * @param name 任务名称
     */
    UpdateTask selectByTaskName(@Param("name") String name);

    /**
     * 查询状态为status对应状态集合中，且任务类型为type对应集合的任务
     *
     * @param status 任务状态集合
     * @param types  任务类型集合
     * @param keyword 关键词
     */
    List<UpdateTask> selectByStatus(@Param("status") List<Integer> status, @Param("types") List<Integer> types,
                                    @Param("keyword") String keyword);
}
