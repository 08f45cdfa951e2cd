package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Stand-in for the platform's geometry factory, over JTS. The two conversions to and from JTS are
 * for the geodatabase engine of the stand-in.
 */
public class GeometryFunc {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /** The geometry of a WKT text; null for a blank text. */
    public static IGeometry createGeometry(String wkt) {
        if (wkt == null || wkt.trim().isEmpty()) {
            return null;
        }
        try {
            return new JtsGeometry(new WKTReader(FACTORY).read(wkt));
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid WKT: " + e.getMessage(), e);
        }
    }

    public static IEnvelope createEnvelope(double xMin, double yMin, double xMax, double yMax) {
        return new Envelope(xMin, yMin, xMax, yMax);
    }

    /** The JTS geometry of a geometry; an envelope gives its rectangle (an empty polygon when empty). */
    public static Geometry toJts(IGeometry geometry) {
        if (geometry == null) {
            return null;
        }
        if (geometry instanceof JtsGeometry) {
            return ((JtsGeometry) geometry).geometry;
        }
        if (geometry instanceof IEnvelope) {
            IEnvelope e = (IEnvelope) geometry;
            return e.isEmpty() ? FACTORY.createPolygon()
                    : FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
        }
        return toJts(createGeometry(geometry.toWkt()));
    }

    static IEnvelope toEnvelope(org.locationtech.jts.geom.Envelope e) {
        return e.isNull() ? new Envelope(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY) : new Envelope(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
    }

    /** The union of both; the first when the second is missing; null when JTS cannot compute it. */
    static IGeometry union(IGeometry a, IGeometry b) {
        Geometry ga = toJts(a);
        if (b == null) {
            return new JtsGeometry(ga.copy());
        }
        try {
            return new JtsGeometry(ga.union(toJts(b)));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
