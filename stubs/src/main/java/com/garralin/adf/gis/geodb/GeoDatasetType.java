package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's kinds of workspace datasets.
 */
public enum GeoDatasetType {
    FeatureDataset, FeatureClass, Table, MosaicDataset
}
