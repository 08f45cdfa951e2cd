/*
 * MyBatis mapper for update case records: insert, select, update and delete by Long primary key,
 * with full and selective variants, plus a listing of all records.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.UpdateCaseInfo;

import java.util.List;

public interface UpdateCaseInfoDao {
    int deleteByPrimaryKey(Long id);

    int insert(UpdateCaseInfo record);

    int insertSelective(UpdateCaseInfo record);

    UpdateCaseInfo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(UpdateCaseInfo record);

    int updateByPrimaryKey(UpdateCaseInfo record);

    List<UpdateCaseInfo> selectAll();
}
