/*
 * MyBatis mapper for input spatial data records and their metadata. Besides CRUD by Long id, most
 * queries are scoped to one dataset by the pair dbkey and physicalDatasetName. They narrow further
 * by one map sheet number or a list of them, a time phase, or types. The @Param names are the
 * placeholder names the mapped SQL sees, so renaming one requires the same change in the SQL.
 */
package com.garralin.webstore.datamodel.dao;

import com.garralin.webstore.datamodel.entity.InputSpatialData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface InputSpatialDataDao {
    int deleteByPrimaryKey(Long id);

    int insert(InputSpatialData record);

    int insertSelective(InputSpatialData record);

    InputSpatialData selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(InputSpatialData record);

    int updateByPrimaryKey(InputSpatialData record);

    /**
     * 查询元数据数量
     * */
    int selectMetaDataCount(@Param("dbkey") String dbkey, @Param("physicalDatasetName")String physicalDatasetName);

    /**
     * 根据数据集唯一标识查询元数据集
     */
    List<InputSpatialData> selectByDataset(@Param("dbkey") String dbkey, @Param("physicalDatasetName")String physicalDatasetName);

    /**
     * 根据图幅编号查询元数据集
     */
    List<InputSpatialData> selectByMapNum(@Param("mapNo")String mapNo, @Param("dbkey") String dbkey, @Param("physicalDatasetName")String physicalDatasetName);

    /**
     * 根据图幅编号列表查询元数据集
     */
    List<InputSpatialData> selectByMapNums(@Param("frames") List<String> frames,@Param("dbkey") String dbkey, @Param("physicalDatasetName")String physicalDatasetName);

    /**
     * 根据时相查询数据集
     * */
    List<InputSpatialData> selectByTime(String time);

    /**
     * 根据数据集唯一标识删除关联信息
     * */
    int deleteByDataset(@Param("dbkey") String dbkey,@Param("physicalDatasetName") String physicalDatasetName);

    /**
     * Filters by frame list, type list and data phase only; unlike queryMetaData, it takes no
     * dbkey, dataset name or metadata table name.
     */
    List<InputSpatialData> selectDataWithMetaData(@Param("frames") List<String> frames, @Param("types") List<String> types, @Param("dataPhase") String dataPhase);

    /**
     * 查询元数据
     */
    List<InputSpatialData> queryMetaData(@Param("frames")List<String> frames, @Param("types")List<String> types,@Param("dataPhase")String dataPhase,
                                         @Param("dbkey") String dbkey, @Param("datasetName") String datasetName, @Param("metaTableName") String metaTableName);

    /**
     * 查询元数据
     */
    InputSpatialData selectMetaData(@Param("dbkey") String dbkey,@Param("metaTableName") String metaTableName,@Param("metaDataId") String metaId);
}
