package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's geometry kind of a feature class.
 */
public enum FeatureType {
    Point, Polyline, Polygon
}
