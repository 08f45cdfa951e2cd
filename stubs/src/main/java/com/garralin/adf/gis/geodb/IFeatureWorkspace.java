package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's opened geodatabase: datasets, transactions and raw SQL.
 */
public interface IFeatureWorkspace {

    IFeatureClass openFeatureClass(String name);

    IFeatureDataset openFeatureDataset(String name);

    IMosaicDataset openMosaicDataset(String name);

    ITable openTable(String name);

    IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem srs);

    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType type, String shapeFieldName,
            String subTypeFieldName);

    boolean datasetExist(String name);

    /** The datasets of the given types, all when none is given. */
    List<IGeoDataset> getDatasets(GeoDatasetType... types);

    void close();

    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

    boolean getInTransaction();

    int excuteSql(String sql);

    /** The first row keyed by lower-case column labels, or null when there is none. */
    Map<String, Object> queryOne(String sql);

    List<Map<String, Object>> queryList(String sql, Object... params);

    boolean dataExist(String sql, Object... params);
}
