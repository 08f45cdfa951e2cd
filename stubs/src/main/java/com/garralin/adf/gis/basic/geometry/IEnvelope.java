package com.garralin.adf.gis.basic.geometry;

/**
 * Stand-in for the platform's envelope: a mutable axis-aligned rectangle.
 */
public interface IEnvelope extends IGeometry {

    double getXMin();

    double getYMin();

    double getXMax();

    double getYMax();

    void setXMin(double xMin);

    void setYMin(double yMin);

    void setXMax(double xMax);

    void setYMax(double yMax);

    void setRange(double xMin, double yMin, double xMax, double yMax);

    boolean isEmpty();
}
