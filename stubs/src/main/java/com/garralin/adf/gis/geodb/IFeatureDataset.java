package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;

/**
 * Stand-in for the platform's feature dataset: a named container of feature classes sharing a
 * spatial reference system.
 */
public interface IFeatureDataset extends IGeoDataset {

    void alterAliasName(String alias);

    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType type, String shapeFieldName,
            String subTypeFieldName);

    ISpatialReferenceSystem getSpatialReferenceSystem();

    List<IGeoDataset> getSubsets();
}
