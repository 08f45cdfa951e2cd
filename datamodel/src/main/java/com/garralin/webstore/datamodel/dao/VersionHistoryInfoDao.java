package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbupdate_layerversionlist.
 */
public interface VersionHistoryInfoDao {
    int deleteByPrimaryKey(Long id);

    int insert(VersionHistoryInfo record);

    int insertSelective(VersionHistoryInfo record);

    VersionHistoryInfo selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(VersionHistoryInfo record);

    int updateByPrimaryKey(VersionHistoryInfo record);

    List<VersionHistoryInfo> selectAll();

    List<VersionHistoryInfo> selectByVersionName(@Param("versionName") String verName);

    /**
     * Finds history rows by the Long id of a version key record, bound as "versionKey".
     */
    List<VersionHistoryInfo> selectByKeyInfoId(@Param("versionKey") Long keyId);

    /**
     * Returns a single row: the oldest record (lowest id) if a dataset id was recorded more than once.
     */
    VersionHistoryInfo selectByFeatureClassId(@Param("datasetId")String datasetId);

}
