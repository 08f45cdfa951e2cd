/*
 * MyBatis mapper for update statistics configs keyed by String id; queryMaxOrder returns a boxed
 * Integer, so a null result can reach the caller.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.UpdateStatConfig;

import java.util.List;

public interface UpdateStatConfigDao {
    int deleteByPrimaryKey(String id);

    int insert(UpdateStatConfig record);

    int insertSelective(UpdateStatConfig record);

    UpdateStatConfig selectByPrimaryKey(String id);

    List<UpdateStatConfig> selectAll();

    Integer queryMaxOrder();

    int updateByPrimaryKeySelective(UpdateStatConfig record);

    int updateByPrimaryKey(UpdateStatConfig record);
}
