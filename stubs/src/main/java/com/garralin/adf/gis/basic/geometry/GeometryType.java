package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's geometry kinds of a shape field.
 */
public enum GeometryType {
    Point, Polyline, Polygon
}
