package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.field.IFields;

/**
 * Stand-in engine: a row buffer of a feature class, read from its table or new. The object id is
 * given by the table when the row is saved.
 */
class Feature implements IFeature {
    final FeatureClass featureClass;
    final Object[] values;

    Feature(FeatureClass featureClass) {
        this.featureClass = featureClass;
        this.values = new Object[featureClass.getFields().getFieldCount()];
    }

    @Override
    public IFields getFields() {
        return featureClass.getFields();
    }

    @Override
    public Object getValue(int index) {
        return values[index];
    }

    @Override
    public Object getValue(String fieldName) {
        int index = getFields().findFieldIndex(fieldName);
        return index < 0 ? null : values[index];
    }

    /** Sets a value; a text given to the shape is read as WKT. The object id cannot be set. */
    @Override
    public void setValue(int index, Object value) {
        if (index == featureClass.shapeIndex && value instanceof String) {
            value = GeometryFunc.createGeometry((String) value);
        }
        if (index != featureClass.oidIndex) {
            values[index] = value;
        }
    }

    @Override
    public void setValue(String fieldName, Object value) {
        int index = getFields().findFieldIndex(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException(featureClass.getName() + " has no field " + fieldName);
        }
        setValue(index, value);
    }

    @Override
    public Long getObjectId() {
        return featureClass.oidIndex < 0 ? null : (Long) values[featureClass.oidIndex];
    }

    @Override
    public IGeometry getGeometry() {
        return featureClass.shapeIndex < 0 ? null : (IGeometry) values[featureClass.shapeIndex];
    }

    @Override
    public void setGeometry(IGeometry geometry) {
        if (featureClass.shapeIndex >= 0) {
            values[featureClass.shapeIndex] = geometry;
        }
    }

    @Override
    public FeatureClass getFeatureClass() {
        return featureClass;
    }
}
