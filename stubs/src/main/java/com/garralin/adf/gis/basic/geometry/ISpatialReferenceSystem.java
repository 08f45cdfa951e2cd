package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's spatial reference system: an SRID and a name.
 */
public interface ISpatialReferenceSystem {

    String getName();

    int getSrid();
}
