package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's coordinate dimensionality.
 */
public enum CoordinateType {
    XY
}
