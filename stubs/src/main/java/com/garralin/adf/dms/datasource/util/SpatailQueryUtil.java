package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

/**
 * Stand-in for the platform's choice of spatial relations (the misspelt name is the platform's).
 */
public class SpatailQueryUtil {

    /**
     * The relations a spatial filter tests for a wanted relation. Overlaps means sharing some
     * interior with the geometry, which by the kind of the features is: points within it, lines
     * crossing or within it, polygons overlapping, within or containing it. Other relations are
     * tested as they are.
     */
    public static SpatialRelationType[] getSpatialRelationships(SpatialRelationType relation, IGeometry geometry,
            FeatureType featureType) {
        if (relation != SpatialRelationType.Overlaps || featureType == null) {
            return new SpatialRelationType[]{relation};
        }
        switch (featureType) {
            case Point:
                return new SpatialRelationType[]{SpatialRelationType.Within};
            case Polyline:
                return new SpatialRelationType[]{SpatialRelationType.Crosses, SpatialRelationType.Within};
            default:
                return new SpatialRelationType[]{SpatialRelationType.Overlaps, SpatialRelationType.Within,
                        SpatialRelationType.Contains};
        }
    }
}
