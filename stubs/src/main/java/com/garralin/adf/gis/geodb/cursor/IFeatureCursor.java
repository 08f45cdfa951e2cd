package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.field.IFields;

/**
 * Stand-in for the platform's feature cursor (search, update or insert).
 */
public interface IFeatureCursor {

    /** The next feature, null at the end. */
    IFeature nextFeature();

    /** Saves a new feature; answers whether it was saved. */
    boolean insertFeature(IFeature feature);

    /** Saves the values of a feature read through this cursor. */
    void updateFeature(IFeature feature);

    /** Deletes the feature last read. */
    void deleteFeature();

    void release();

    IFields getFields();
}
