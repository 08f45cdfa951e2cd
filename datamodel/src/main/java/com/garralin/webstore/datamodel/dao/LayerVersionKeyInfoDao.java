/*
 * MyBatis mapper for layer version key records. Besides CRUD by Long id, rows can be found by
 * dsKey, by one dataset id or a list of ids, or by layer name or work layer name within a dsKey.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LayerVersionKeyInfoDao {
    int deleteByPrimaryKey(Long id);

    int insert(LayerVersionKeyInfo record);

    int insertSelective(LayerVersionKeyInfo record);

    LayerVersionKeyInfo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(LayerVersionKeyInfo record);

    int updateByPrimaryKey(LayerVersionKeyInfo record);

    List<LayerVersionKeyInfo> selectAll();

    List<LayerVersionKeyInfo> selectByDsKey(@Param("dsKey") String dsKey);

    /**
     * Returns a single row: the oldest record (lowest id) if a dataset id was recorded more than once.
     */
    LayerVersionKeyInfo selectByFeatureClassId(@Param("datasetId")String datasetId);

    /**
     * The id list is bound under the name "list" for the mapped SQL.
     */
    List<LayerVersionKeyInfo> selectByFeatureClassIdList(@Param("list")List<String> idList);

    LayerVersionKeyInfo selectByNonceLayer(@Param("dsKey") String dsKey, @Param("layerName") String layerName);

    List<LayerVersionKeyInfo> selectByWorkLayerName(@Param("workLayer") String workLayer);

    /**
     * Single-row form of selectByWorkLayerName, narrowed by dsKey as well.
     */
    LayerVersionKeyInfo selectByWorkLayer(@Param("dsKey") String dsKey, @Param("workLayer") String workLayer);
}
