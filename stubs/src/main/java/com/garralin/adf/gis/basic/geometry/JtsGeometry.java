package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Geometry;

/**
 * Stand-in implementation of a geometry over a JTS geometry.
 */
class JtsGeometry implements IGeometry {
    final Geometry geometry;

    JtsGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public IGeometry union(IGeometry other) {
        return GeometryFunc.union(this, other);
    }

    /**
     * Ignores from, though a projection between systems depends on both.
     */
    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        Geometry copy = geometry.copy();
        if (to != null) {
            copy.setSRID(to.getSrid());
        }
        return new JtsGeometry(copy);
    }

    @Override
    public IEnvelope getEnvelope() {
        return GeometryFunc.toEnvelope(geometry.getEnvelopeInternal());
    }

    @Override
    public String toWkt() {
        return geometry.toText();
    }
}
