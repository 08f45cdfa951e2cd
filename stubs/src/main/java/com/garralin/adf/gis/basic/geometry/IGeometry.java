package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's geometry: a JTS geometry behind the calls the project makes.
 */
public interface IGeometry {

    /** The union of both geometries; null when it cannot be computed. */
    IGeometry union(IGeometry other);

    /** A copy in the target reference system (the stand-in keeps the coordinates). */
    IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to);

    IEnvelope getEnvelope();

    String toWkt();
}
