package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

/**
 * Stand-in for the platform's spatial filter. Without relations a feature matches when it
 * intersects the geometry.
 */
public class SpatialQueryFilter extends QueryFilter implements ISpatialFilter {
    private IGeometry geometry;
    private SpatialRelationType[] spatialRels = {SpatialRelationType.Intersects};

    @Override
    public IGeometry getGeometry() {
        return geometry;
    }

    @Override
    public void setGeometry(IGeometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public SpatialRelationType[] getSpatialRels() {
        return spatialRels;
    }

    @Override
    public void setSpatialRels(SpatialRelationType[] spatialRels) {
        this.spatialRels = spatialRels;
    }
}
