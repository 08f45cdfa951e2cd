package com.garralin.adf.gis.basic.geometry;

import java.beans.Transient;

/**
 * Stand-in implementation of an envelope. It keeps the bounds as set, so an envelope whose
 * minimum lies above its maximum is empty and grows to the first bounds it is united with.
 */
class Envelope implements IEnvelope {
    private double xMin;
    private double yMin;
    private double xMax;
    private double yMax;

    Envelope(double xMin, double yMin, double xMax, double yMax) {
        setRange(xMin, yMin, xMax, yMax);
    }

    @Override
    public double getXMin() {
        return xMin;
    }

    @Override
    public double getYMin() {
        return yMin;
    }

    @Override
    public double getXMax() {
        return xMax;
    }

    @Override
    public double getYMax() {
        return yMax;
    }

    @Override
    public void setXMin(double xMin) {
        this.xMin = xMin;
    }

    @Override
    public void setYMin(double yMin) {
        this.yMin = yMin;
    }

    @Override
    public void setXMax(double xMax) {
        this.xMax = xMax;
    }

    @Override
    public void setYMax(double yMax) {
        this.yMax = yMax;
    }

    @Override
    public void setRange(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    @Override
    public boolean isEmpty() {
        return !(xMin <= xMax && yMin <= yMax);
    }

    @Override
    public IGeometry union(IGeometry other) {
        return GeometryFunc.union(this, other);
    }

    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        return getEnvelope();
    }

    /** A copy; transient, so a serialized envelope does not hold itself without end. */
    @Override
    @Transient
    public IEnvelope getEnvelope() {
        return new Envelope(xMin, yMin, xMax, yMax);
    }

    @Override
    public String toWkt() {
        return GeometryFunc.toJts(this).toText();
    }
}
