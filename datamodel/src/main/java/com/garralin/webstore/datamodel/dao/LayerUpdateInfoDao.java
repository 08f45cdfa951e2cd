/*
 * MyBatis mapper for per-layer update records: CRUD by Long id, plus lookups by dataset id, by
 * database key and dataset name, and by update case.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LayerUpdateInfoDao {
    int deleteByPrimaryKey(Long id);

    int insert(LayerUpdateInfo record);

    int insertSelective(LayerUpdateInfo record);

    LayerUpdateInfo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(LayerUpdateInfo record);

    int updateByPrimaryKey(LayerUpdateInfo record);

    List<LayerUpdateInfo> selectAll();

    List<LayerUpdateInfo> selectByFeatureClassId(@Param("datasetId") String datasetId);

    List<LayerUpdateInfo> selectByDbKeyAndDatasetName(@Param("databaseKey") String databaseKey, @Param("datasetName") String datasetName);

    /**
     * Named for a task but bound as "caseId", which is the name the mapped SQL must use.
     */
    List<LayerUpdateInfo> selectByTaskID(@Param("caseId")Long caseId);

    int deleteByFeatureClassId(@Param("id") String id);
}
