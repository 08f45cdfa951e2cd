package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's mosaic dataset: a raster mosaic with a footprint catalog.
 */
public interface IMosaicDataset extends IGeoDataset {

    IFeatureClass getCatalog();
}
