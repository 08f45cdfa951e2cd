package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Stand-in for the platform's feature class: a table with a shape field.
 */
public interface IFeatureClass extends IGeoDataset, ITable {

    /** The schema-qualified name, for SQL. */
    String getFullName();

    String getShapeFieldName();

    String getSubTypeFieldName();

    FeatureType getFeatureType();

    ISpatialReferenceSystem getSpatialReferenceSystem();

    /**
     * The recorded extent, else the extent of the stored shapes (an empty envelope when there are
     * none).
     */
    IEnvelope getExtent();

    /** Records the extent. */
    void changeExtent(IEnvelope extent);

    void createSpatialIndex();

    /** A new, unsaved feature buffer. */
    IFeature createFeature();

    IFeatureCursor insertFeature();

    IFeatureCursor searchFeature(IQueryFilter filter);

    IFeatureCursor updateFeature(IQueryFilter filter);

    /** The feature of that object id, or null. */
    IFeature getFeature(String objectId);

    IFeatureWorkspace getWorkspace();
}
