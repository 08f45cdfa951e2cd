/*
 * MyBatis mapper for index layers keyed by Long id, with listing by scale and a keyword search
 * whose argument is bound as "keyword" for the mapped SQL.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.CmIndexLayer;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmIndexLayerDao {
    int deleteByPrimaryKey(Long id);

    int insert(CmIndexLayer record);

    int insertSelective(CmIndexLayer record);

    CmIndexLayer selectByPrimaryKey(Long layerId);

    List<CmIndexLayer> selectByScale(String scale);

    int updateByPrimaryKeySelective(CmIndexLayer record);

    int updateByPrimaryKey(CmIndexLayer record);

    List<CmIndexLayer> queryByKeyword(@Param("keyword") String keyword);
}
