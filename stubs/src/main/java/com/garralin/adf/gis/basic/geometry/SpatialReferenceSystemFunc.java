package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's spatial reference helpers. A reference system is known by its SRID.
 */
public class SpatialReferenceSystemFunc {

    public static ISpatialReferenceSystem createSpatialReference(int srid) {
        return new SpatialReferenceSystem(srid);
    }

    /** Two systems are equal when both are missing or both have the same SRID. */
    public static boolean equals(ISpatialReferenceSystem a, ISpatialReferenceSystem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getSrid() == b.getSrid();
    }
}
