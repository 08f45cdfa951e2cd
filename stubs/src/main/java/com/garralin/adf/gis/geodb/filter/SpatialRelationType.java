package com.garralin.adf.gis.geodb.filter;

/**
 * Stand-in for the platform's spatial relations, each read as "the feature ... the filter
 * geometry" (Within: the feature lies within it; Contains: the feature contains it).
 */
public enum SpatialRelationType {
    Intersects, Overlaps, Crosses, Within, Contains
}
