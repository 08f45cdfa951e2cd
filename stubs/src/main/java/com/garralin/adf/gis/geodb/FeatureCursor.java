package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.locationtech.jts.geom.Geometry;

/**
 * Stand-in engine: a cursor over a feature class. A search cursor reads the rows of its query and
 * keeps those that meet the spatial filter; the features it gives can be saved back or deleted
 * through it. Inserts go straight to the table.
 */
class FeatureCursor implements IFeatureCursor, ICursor {
    private final FeatureClass featureClass;
    private PreparedStatement statement;
    private ResultSet resultSet;
    private final Geometry filterGeometry;
    private final SpatialRelationType[] relations;
    private IFeature current;

    FeatureCursor(FeatureClass featureClass, PreparedStatement statement, ResultSet resultSet, ISpatialFilter filter) {
        this.featureClass = featureClass;
        this.statement = statement;
        this.resultSet = resultSet;
        this.filterGeometry = filter == null ? null : GeometryFunc.toJts(filter.getGeometry());
        this.relations = filter == null ? null : filter.getSpatialRels();
    }

    @Override
    public IFeature nextFeature() {
        try {
            while (resultSet != null && resultSet.next()) {
                Feature feature = featureClass.read(resultSet);
                if (filterGeometry == null || matches(feature)) {
                    return current = feature;
                }
            }
        } catch (SQLException e) {
            throw FeatureWorkspace.fail("reading " + featureClass.getName() + " failed", e);
        }
        release();
        return current = null;
    }

    /** Saves the feature; a failure is thrown with the database's message. */
    @Override
    public boolean insertFeature(IFeature feature) {
        featureClass.insert(feature);
        return true;
    }

    @Override
    public Long insertRow(IRow row) {
        return featureClass.insert(row);
    }

    @Override
    public void updateFeature(IFeature feature) {
        featureClass.update(feature);
    }

    @Override
    public void deleteFeature() {
        if (current != null) {
            featureClass.delete(current.getObjectId());
        }
    }

    @Override
    public void release() {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException ignored) {
            // the statement is gone either way
        }
        statement = null;
        resultSet = null;
    }

    @Override
    public IFields getFields() {
        return featureClass.getFields();
    }

    private boolean matches(Feature feature) {
        Geometry geometry = GeometryFunc.toJts(feature.getGeometry());
        if (geometry == null || geometry.isEmpty()) {
            return false;
        }
        if (relations == null || relations.length == 0) {
            return geometry.intersects(filterGeometry);
        }
        for (SpatialRelationType relation : relations) {
            boolean ok;
            switch (relation) {
                case Overlaps:
                    ok = geometry.overlaps(filterGeometry);
                    break;
                case Crosses:
                    ok = geometry.crosses(filterGeometry);
                    break;
                case Within:
                    ok = geometry.within(filterGeometry);
                    break;
                case Contains:
                    ok = geometry.contains(filterGeometry);
                    break;
                default:
                    ok = geometry.intersects(filterGeometry);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }
}
