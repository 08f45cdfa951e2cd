package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's attribute table.
 */
public interface ITable {

    String getName();

    IFields getFields();

    String getOidFieldName();

    /** A new, unsaved row buffer. */
    IRow createRow();

    /** An insert cursor. */
    ICursor insertRow();

    /** Deletes the row of that object id; answers the number deleted. */
    int deleteRow(String objectId);

    /** Deletes the rows the filter selects (all for null); answers the number deleted. */
    int deleteRow(IQueryFilter filter);

    long count(IQueryFilter filter);
}
