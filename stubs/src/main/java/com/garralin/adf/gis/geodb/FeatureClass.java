package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in engine: a feature class (or table), stored as the SQL table of its name. The object id
 * is an identity column, the shape a WKT text column, the other fields columns of their types.
 */
public class FeatureClass extends GeoDataset implements IFeatureClass {
    private static final Pattern JOIN = Pattern.compile("(?i)^\\s*(inner|left|right|full|cross|natural|join)\\b.*",
            Pattern.DOTALL);
    private static final Pattern ORDER = Pattern.compile("(?i)^\\s*order\\s+by\\b(?!.*\\b(limit|offset|fetch)\\b).*",
            Pattern.DOTALL);
    final int oidIndex;
    final int shapeIndex;

    FeatureClass(FeatureWorkspace workspace, GeoDatasetInfo info) {
        super(workspace, info);
        this.oidIndex = info.fields.findFieldIndex(info.oidField);
        this.shapeIndex = info.fields.findFieldIndex(info.shapeField);
    }

    @Override
    public IFields getFields() {
        return info.fields;
    }

    @Override
    public String getFullName() {
        return "public." + info.name;
    }

    @Override
    public String getOidFieldName() {
        return info.oidField;
    }

    @Override
    public String getShapeFieldName() {
        return info.shapeField;
    }

    @Override
    public String getSubTypeFieldName() {
        return info.subtypeField;
    }

    @Override
    public FeatureType getFeatureType() {
        return info.featureType;
    }

    /** The recorded extent; else the extent of the stored shapes; else an empty envelope. */
    @Override
    public IEnvelope getExtent() {
        Double[] e = info.extent;
        if (e != null) {
            return GeometryFunc.createEnvelope(e[0], e[1], e[2], e[3]);
        }
        IEnvelope extent = GeometryFunc.createEnvelope(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        FeatureCursor cursor = query(null, null, null, new Object[0]);
        try {
            for (IFeature feature = cursor.nextFeature(); feature != null; feature = cursor.nextFeature()) {
                IGeometry geometry = feature.getGeometry();
                if (geometry != null && !geometry.getEnvelope().isEmpty()) {
                    IEnvelope g = geometry.getEnvelope();
                    extent.setRange(Math.min(extent.getXMin(), g.getXMin()), Math.min(extent.getYMin(), g.getYMin()),
                            Math.max(extent.getXMax(), g.getXMax()), Math.max(extent.getYMax(), g.getYMax()));
                }
            }
        } finally {
            cursor.release();
        }
        return extent;
    }

    /** Records the extent in the registry (an empty or missing one clears it). */
    @Override
    public void changeExtent(IEnvelope extent) {
        info.extent = extent == null || extent.isEmpty() ? null
                : new Double[]{extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()};
        workspace.updateExtent(info.name, info.extent);
    }

    /** Spatial filters are evaluated by scanning the rows the where clause leaves: there is no index to build. */
    @Override
    public void createSpatialIndex() {
    }

    @Override
    public IFeature createFeature() {
        return new Feature(this);
    }

    @Override
    public IRow createRow() {
        return new Feature(this);
    }

    @Override
    public IFeatureCursor insertFeature() {
        return new FeatureCursor(this, null, null, null);
    }

    @Override
    public ICursor insertRow() {
        return new FeatureCursor(this, null, null, null);
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return query(filter);
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return query(filter);
    }

    @Override
    public IFeature getFeature(String objectId) {
        FeatureCursor cursor = query(column(oidIndex) + " = ?", null, null, new Object[]{objectId});
        try {
            return cursor.nextFeature();
        } finally {
            cursor.release();
        }
    }

    @Override
    public int deleteRow(String objectId) {
        return workspace.update("delete from " + table() + " where " + column(oidIndex) + " = ?", objectId);
    }

    @Override
    public int deleteRow(IQueryFilter filter) {
        if (!isSpatial(filter)) {
            return workspace.update("delete from " + table() + where(filter == null ? null : filter.getWhereClause()));
        }
        int count = 0;
        FeatureCursor cursor = query(filter);
        try {
            for (IFeature feature = cursor.nextFeature(); feature != null; feature = cursor.nextFeature()) {
                cursor.deleteFeature();
                count++;
            }
        } finally {
            cursor.release();
        }
        return count;
    }

    @Override
    public long count(IQueryFilter filter) {
        if (!isSpatial(filter)) {
            return ((Number) workspace.queryOne("select count(*) as c from " + table()
                    + where(filter == null ? null : filter.getWhereClause())).get("c")).longValue();
        }
        long count = 0;
        FeatureCursor cursor = query(filter);
        try {
            while (cursor.nextFeature() != null) {
                count++;
            }
        } finally {
            cursor.release();
        }
        return count;
    }

    @Override
    public IFeatureWorkspace getWorkspace() {
        return workspace;
    }

    FeatureCursor query(IQueryFilter filter) {
        if (filter == null) {
            return query(null, null, null, new Object[0]);
        }
        return query(filter.getWhereClause(), filter.getPostfixClause(), isSpatial(filter) ? (ISpatialFilter) filter : null,
                new Object[0]);
    }

    /**
     * A cursor over the rows of the where clause. A postfix clause that starts with a join goes
     * before the where clause, any other (order by ...) after it. Rows that tie on an order by
     * come newest (highest object id) first.
     */
    FeatureCursor query(String whereClause, String postfixClause, ISpatialFilter spatialFilter, Object[] params) {
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < info.fields.getFieldCount(); i++) {
            sql.append(i == 0 ? "" : ", ").append(table()).append('.').append(column(i));
        }
        sql.append(" from ").append(table());
        boolean join = postfixClause != null && JOIN.matcher(postfixClause).matches();
        if (join) {
            sql.append(' ').append(postfixClause);
        }
        sql.append(where(whereClause));
        if (postfixClause != null && !join) {
            sql.append(' ').append(postfixClause);
            if (ORDER.matcher(postfixClause).matches() && oidIndex >= 0) {
                sql.append(", ").append(table()).append('.').append(column(oidIndex)).append(" desc");
            }
        }
        try {
            PreparedStatement statement = workspace.prepare(sql.toString(), params);
            return new FeatureCursor(this, statement, statement.executeQuery(), spatialFilter);
        } catch (SQLException e) {
            throw FeatureWorkspace.fail("query of " + info.name + " failed", e);
        }
    }

    Feature read(ResultSet rs) throws SQLException {
        Feature feature = new Feature(this);
        for (int i = 0; i < info.fields.getFieldCount(); i++) {
            FieldType type = info.fields.getField(i).getFieldType();
            Object value;
            if (type == FieldType.Shape) {
                value = GeometryFunc.createGeometry(rs.getString(i + 1));
            } else if (type == FieldType.DateTime) {
                value = rs.getTimestamp(i + 1);
            } else if (type == FieldType.OID || type == FieldType.Long) {
                long number = rs.getLong(i + 1);
                value = rs.wasNull() ? null : number;
            } else {
                value = rs.getObject(i + 1);
                if (value instanceof Clob) {
                    value = rs.getString(i + 1);
                }
            }
            feature.values[i] = value;
        }
        return feature;
    }

    /** Saves a new row, by field name, from a buffer of this or another table; answers the new object id. */
    Long insert(IRow row) {
        List<Integer> indexes = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < info.fields.getFieldCount(); i++) {
            if (i != oidIndex) {
                indexes.add(i);
                columns.append(columns.length() == 0 ? "" : ", ").append(column(i));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
        }
        String sql = "insert into " + table() + " (" + columns + ") values (" + marks + ")";
        try (PreparedStatement statement = workspace.connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int p = 0; p < indexes.size(); p++) {
                IField field = info.fields.getField(indexes.get(p));
                int source = row.getFields().findFieldIndex(field.getName());
                statement.setObject(p + 1, toColumn(field.getFieldType(), source < 0 ? null : row.getValue(source)));
            }
            statement.executeUpdate();
            Long objectId = null;
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    objectId = keys.getLong(1);
                }
            }
            if (row instanceof Feature && ((Feature) row).featureClass.getName().equals(getName()) && oidIndex >= 0) {
                ((Feature) row).values[oidIndex] = objectId;
            }
            return objectId;
        } catch (SQLException e) {
            throw FeatureWorkspace.fail("insert into " + info.name + " failed", e);
        }
    }

    /** Saves all values of a feature read from this table, by its object id. */
    void update(IFeature feature) {
        StringBuilder sql = new StringBuilder("update ").append(table()).append(" set ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < info.fields.getFieldCount(); i++) {
            if (i != oidIndex) {
                IField field = info.fields.getField(i);
                int source = feature.getFields().findFieldIndex(field.getName());
                sql.append(params.isEmpty() ? "" : ", ").append(column(i)).append(" = ?");
                params.add(toColumn(field.getFieldType(), source < 0 ? null : feature.getValue(source)));
            }
        }
        sql.append(" where ").append(column(oidIndex)).append(" = ?");
        params.add(feature.getObjectId());
        workspace.update(sql.toString(), params.toArray());
    }

    void delete(Long objectId) {
        workspace.update("delete from " + table() + " where " + column(oidIndex) + " = ?", objectId);
    }

    String table() {
        return FeatureWorkspace.quote(info.name);
    }

    String column(int index) {
        return FeatureWorkspace.quote(info.fields.getField(index).getName());
    }

    private static String where(String whereClause) {
        return whereClause == null || whereClause.trim().isEmpty() ? "" : " where " + whereClause;
    }

    private static boolean isSpatial(IQueryFilter filter) {
        return filter instanceof ISpatialFilter && ((ISpatialFilter) filter).getGeometry() != null;
    }

    /** The value to store: WKT for the shape, a timestamp for a date, null for blank text in a non-text column. */
    private static Object toColumn(FieldType type, Object value) {
        if (value instanceof IGeometry) {
            return ((IGeometry) value).toWkt();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof String && ((String) value).trim().isEmpty() && type != FieldType.String
                && type != FieldType.Shape) {
            return null;
        }
        return value;
    }
}
