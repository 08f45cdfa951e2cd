package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.entity.ImpPlugin;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_plugin. The rows are seeded by the Flyway script.
 */
public interface ImpPluginDao {

    ImpPlugin selectByPrimaryKey(Long id);

    /**
     * 按分组和名称查询，两个条件均可为空
     */
    List<ImpPlugin> selectByGroup(@Param("group") String group, @Param("keyword") String keyword);
}
