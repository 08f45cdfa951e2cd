/*
 * MyBatis mapper for update statistics results, which belong to a config id. Rows are inserted one
 * at a time or as a batch, and are removed or read per config and dataset id list.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.UpdateStatResult;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UpdateStatResultDao {
    int insert(UpdateStatResult record);

    int batchInsert(@Param("list") List<UpdateStatResult> list);

    int deleteByConfigId(String configId);

    int deleteByDatasetId(@Param("configId") String configId, @Param("datasetIdList") List<String> datasetIds);

    List<UpdateStatResult> selectByDatasetId(@Param("configId") String configId, @Param("datasetIdList") List<String> datasetIds);

}
