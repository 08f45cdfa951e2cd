package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.field.IFields;

/**
 * Stand-in for the platform's table row or row buffer.
 */
public interface IRow {

    IFields getFields();

    Object getValue(int index);

    /** The value of the field of that name (case-insensitive), null when there is no such field. */
    Object getValue(String fieldName);

    void setValue(int index, Object value);

    void setValue(String fieldName, Object value);

    /** The object id, null while the row is not saved. */
    Long getObjectId();
}
