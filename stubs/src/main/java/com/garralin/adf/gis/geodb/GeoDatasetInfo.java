package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

/**
 * Stand-in engine: one row of the registry of a workspace (the dataset table and its field rows).
 */
class GeoDatasetInfo {
    String name;
    GeoDatasetType type;
    String parent;
    String alias;
    int srid;
    FeatureType featureType;
    String shapeField;
    String oidField;
    String subtypeField;
    String dataPhase;
    Double[] extent;
    IFields fields;
}
