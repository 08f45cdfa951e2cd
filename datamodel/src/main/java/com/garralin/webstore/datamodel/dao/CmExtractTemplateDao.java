/*
 * MyBatis mapper for extraction templates: CRUD by a String primary key, plus a full listing and a
 * lookup of every template that shares a name.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.CmExtractTemplate;

import java.util.List;

public interface CmExtractTemplateDao {
    int deleteByPrimaryKey(String id);

    int insert(CmExtractTemplate record);

    CmExtractTemplate selectByPrimaryKey(String id);

    int updateByPrimaryKey(CmExtractTemplate record);

    List<CmExtractTemplate> selectAll();

    List<CmExtractTemplate> selectByName(String name);
}
