package com.garralin.adf.gis.geodb.cursor;

/**
 * Stand-in for the platform's row insert cursor.
 */
public interface ICursor {

    /** Saves the row; answers its new object id. */
    Long insertRow(IRow row);

    void release();
}
