package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in implementation of a spatial reference system: an EPSG code and its name.
 */
class SpatialReferenceSystem implements ISpatialReferenceSystem {
    private final int srid;

    SpatialReferenceSystem(int srid) {
        this.srid = srid;
    }

    @Override
    public String getName() {
        return srid > 0 ? "EPSG:" + srid : "Unknown";
    }

    @Override
    public int getSrid() {
        return srid;
    }
}
