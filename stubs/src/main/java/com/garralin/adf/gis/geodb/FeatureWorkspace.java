package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.api.Aggregate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's geodatabase engine: a workspace is one H2 database reached over one
 * JDBC connection. The registry tables gdb_dataset and gdb_field hold every dataset with its
 * parent, alias, SRID, feature type, special fields, data phase, extent and field definitions as
 * created; a feature class is the SQL table of its name. Names given as public.X resolve to X.
 * The database also gets an ST_EXTENT aggregate over WKT that answers BOX(minx miny,maxx maxy).
 */
public class FeatureWorkspace implements IFeatureWorkspace {
    private static final Logger log = LoggerFactory.getLogger(FeatureWorkspace.class);
    private static final String PUBLIC = "public.";

    private final Connection connection;

    private FeatureWorkspace(Connection connection) {
        this.connection = connection;
    }

    /** Opens (and, when new, prepares) the geodatabase of a JDBC url; an in-memory one is kept while the JVM runs. */
    public static FeatureWorkspace open(String url) {
        if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase(Locale.ROOT).contains("DB_CLOSE_DELAY")) {
            url = url + ";DB_CLOSE_DELAY=-1";
        }
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(url, "sa", "");
            FeatureWorkspace workspace = new FeatureWorkspace(connection);
            workspace.prepareRegistry();
            return workspace;
        } catch (SQLException | RuntimeException e) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ignored) {
                // nothing more to release
            }
            throw e instanceof SQLException ? fail("cannot open geodatabase " + url, (SQLException) e) : (RuntimeException) e;
        }
    }

    /** The dataset name without the default schema: public.X gives X. */
    public static String resolveName(String name) {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.regionMatches(true, 0, PUBLIC, 0, PUBLIC.length()) ? trimmed.substring(PUBLIC.length()) : trimmed;
    }

    /** The dataset of that name (a FeatureClass or a FeatureDataset), null when missing. */
    public GeoDataset openDataset(String name) {
        GeoDatasetInfo info = loadInfo(name);
        if (info == null) {
            return null;
        }
        return info.type == GeoDatasetType.FeatureClass ? new FeatureClass(this, info) : new FeatureDataset(this, info);
    }

    /** Drops a dataset (a feature dataset with its feature classes); false when it is missing. */
    public boolean deleteDataset(String name) {
        GeoDataset dataset = openDataset(name);
        if (dataset == null) {
            return false;
        }
        if (dataset instanceof FeatureDataset) {
            for (IGeoDataset subset : ((FeatureDataset) dataset).getSubsets()) {
                deleteDataset(subset.getName());
            }
        } else {
            update("drop table if exists " + quote(dataset.getName()));
        }
        update("delete from gdb_field where dataset = ?", key(name));
        update("delete from gdb_dataset where name_key = ?", key(name));
        return true;
    }

    /** Records the data phase of a dataset; false when it is missing. */
    public boolean saveDataPhase(String name, String dataPhase) {
        return updateRegistry(name, "data_phase", dataPhase) > 0;
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        GeoDataset dataset = openDataset(name);
        return dataset instanceof FeatureClass ? (FeatureClass) dataset : null;
    }

    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        GeoDataset dataset = openDataset(name);
        return dataset instanceof FeatureDataset ? (FeatureDataset) dataset : null;
    }

    /** The stand-in holds no rasters, so there is never a mosaic dataset. */
    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        return null;
    }

    /** Any feature class is also a table. */
    @Override
    public ITable openTable(String name) {
        return openFeatureClass(name);
    }

    @Override
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem srs) {
        String resolved = resolveName(name);
        if (datasetExist(resolved)) {
            log.warn("dataset {} already exists", resolved);
            return null;
        }
        update("insert into gdb_dataset (name_key, name, type, srid) values (?, ?, ?, ?)", key(resolved), resolved,
                GeoDatasetType.FeatureDataset.name(), srs == null ? 0 : srs.getSrid());
        return openFeatureDataset(resolved);
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType type, String shapeFieldName,
            String subTypeFieldName) {
        return createFeatureClass(name, null, null, fields, type, shapeFieldName, subTypeFieldName);
    }

    /**
     * Creates the table and its registry rows. The object id field and the shape field are added
     * when the fields have none; later fields whose names repeat one before them are left out. The
     * class takes the SRID of its feature dataset, else that of its shape field.
     */
    IFeatureClass createFeatureClass(String name, String parent, Integer srid, IFields fields, FeatureType type,
            String shapeFieldName, String subTypeFieldName) {
        String resolved = resolveName(name);
        if (datasetExist(resolved)) {
            log.warn("dataset {} already exists", resolved);
            return null;
        }
        List<IField> list = new ArrayList<>();
        IField oid = null;
        GeometryField shape = null;
        for (IField field : fields) {
            boolean repeated = list.stream().anyMatch(f -> f.getName().equalsIgnoreCase(field.getName()));
            if (repeated || (field.getFieldType() == FieldType.OID && oid != null)
                    || (field.getFieldType() == FieldType.Shape && shape != null)) {
                continue;
            }
            IField copy = field.clone();
            if (copy.getFieldType() == FieldType.Shape && !(copy instanceof GeometryField)) {
                copy = new GeometryField(copy.getName(), copy.getAliasName(), null);
            }
            if (copy.getFieldType() == FieldType.OID) {
                oid = copy;
            } else if (copy.getFieldType() == FieldType.Shape) {
                shape = (GeometryField) copy;
            }
            list.add(copy);
        }
        if (oid == null) {
            oid = new Field("OBJECTID", "OBJECTID", FieldType.OID);
            list.add(0, oid);
        }
        if (shape == null) {
            shape = new GeometryField("SHAPE", "SHAPE", null);
            list.add(shape);
        }
        if (shapeFieldName != null && !shapeFieldName.trim().isEmpty()) {
            shape.setName(shapeFieldName);
        }
        int classSrid = srid != null ? srid
                : shape.getSpatialReferenceSystem() == null ? 0 : shape.getSpatialReferenceSystem().getSrid();
        StringBuilder sql = new StringBuilder("create table ").append(quote(resolved)).append(" (");
        for (int i = 0; i < list.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(list.get(i).getName())).append(' ').append(sqlType(list.get(i)));
        }
        update(sql.append(')').toString());
        update("insert into gdb_dataset (name_key, name, type, parent, srid, feature_type, shape_field, oid_field, "
                        + "subtype_field) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", key(resolved), resolved,
                GeoDatasetType.FeatureClass.name(), parent, classSrid, type == null ? null : type.name(), shape.getName(),
                oid.getName(), subTypeFieldName == null || subTypeFieldName.isEmpty() ? null : subTypeFieldName);
        for (int i = 0; i < list.size(); i++) {
            IField field = list.get(i);
            update("insert into gdb_field (dataset, idx, name, alias, type, length) values (?, ?, ?, ?, ?, ?)",
                    key(resolved), i, field.getName(), field.getAliasName(), field.getFieldType().name(),
                    field instanceof Field ? ((Field) field).getLength() : 0);
        }
        return openFeatureClass(resolved);
    }

    @Override
    public boolean datasetExist(String name) {
        return dataExist("select 1 from gdb_dataset where name_key = ?", key(name));
    }

    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... types) {
        List<IGeoDataset> result = new ArrayList<>();
        for (Map<String, Object> row : queryList("select name, type from gdb_dataset order by name_key")) {
            if (types == null || types.length == 0 || Arrays.asList(types).contains(GeoDatasetType.valueOf((String) row.get("type")))) {
                result.add(openDataset((String) row.get("name")));
            }
        }
        return result;
    }

    /** The feature classes of a feature dataset. */
    List<IGeoDataset> listDatasets(String parent) {
        List<IGeoDataset> result = new ArrayList<>();
        for (Map<String, Object> row : queryList("select name from gdb_dataset where lower(parent) = ? order by name_key",
                key(parent))) {
            result.add(openDataset((String) row.get("name")));
        }
        return result;
    }

    /** Closes the connection; edits of an open transaction are dropped. Closing twice is allowed. */
    @Override
    public void close() {
        try {
            if (!connection.isClosed()) {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
                connection.close();
            }
        } catch (SQLException e) {
            log.warn("closing geodatabase failed: {}", e.getMessage());
        }
    }

    @Override
    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw fail("begin transaction failed", e);
        }
    }

    @Override
    public void commitTransaction() {
        try {
            if (!connection.isClosed() && !connection.getAutoCommit()) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw fail("commit failed", e);
        }
    }

    @Override
    public void rollbackTransaction() {
        try {
            if (!connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw fail("rollback failed", e);
        }
    }

    @Override
    public boolean getInTransaction() {
        try {
            return !connection.isClosed() && !connection.getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public int excuteSql(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw fail("sql failed", e);
        }
    }

    @Override
    public Map<String, Object> queryOne(String sql) {
        List<Map<String, Object>> rows = rows(sql, new Object[0], 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<Map<String, Object>> queryList(String sql, Object... params) {
        return rows(sql, params, Integer.MAX_VALUE);
    }

    @Override
    public boolean dataExist(String sql, Object... params) {
        return !rows(sql, params, 1).isEmpty();
    }

    Connection connection() {
        return connection;
    }

    PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw fail("sql failed", e);
        }
    }

    int updateRegistry(String name, String column, Object value) {
        return update("update gdb_dataset set " + column + " = ? where name_key = ?", value, key(name));
    }

    void updateExtent(String name, Double[] extent) {
        Double[] e = extent == null ? new Double[4] : extent;
        update("update gdb_dataset set xmin = ?, ymin = ?, xmax = ?, ymax = ? where name_key = ?", e[0], e[1], e[2], e[3],
                key(name));
    }

    /** A lower-case quoted identifier, the same as the name written unquoted in SQL. */
    public static String quote(String identifier) {
        return '"' + identifier.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    static RuntimeException fail(String what, SQLException e) {
        return new IllegalStateException(what + ": " + e.getMessage(), e);
    }

    private static String key(String name) {
        return resolveName(name).toLowerCase(Locale.ROOT);
    }

    private List<Map<String, Object>> rows(String sql, Object[] params, int max) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rows.size() < max && rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value instanceof Clob ? rs.getString(i) : value);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw fail("query failed", e);
        }
        return rows;
    }

    private GeoDatasetInfo loadInfo(String name) {
        Map<String, Object> row = rows("select * from gdb_dataset where name_key = ?", new Object[]{key(name)}, 1)
                .stream().findFirst().orElse(null);
        if (row == null) {
            return null;
        }
        GeoDatasetInfo info = new GeoDatasetInfo();
        info.name = (String) row.get("name");
        info.type = GeoDatasetType.valueOf((String) row.get("type"));
        info.parent = (String) row.get("parent");
        info.alias = (String) row.get("alias");
        info.srid = row.get("srid") == null ? 0 : ((Number) row.get("srid")).intValue();
        info.featureType = row.get("feature_type") == null ? null : FeatureType.valueOf((String) row.get("feature_type"));
        info.shapeField = (String) row.get("shape_field");
        info.oidField = (String) row.get("oid_field");
        info.subtypeField = (String) row.get("subtype_field");
        info.dataPhase = (String) row.get("data_phase");
        if (row.get("xmin") != null) {
            info.extent = new Double[]{(Double) row.get("xmin"), (Double) row.get("ymin"), (Double) row.get("xmax"),
                    (Double) row.get("ymax")};
        }
        Fields fields = new Fields();
        ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(info.srid);
        for (Map<String, Object> f : queryList("select * from gdb_field where dataset = ? order by idx", key(name))) {
            FieldType type = FieldType.valueOf((String) f.get("type"));
            String fieldName = (String) f.get("name");
            String alias = (String) f.get("alias");
            fields.addField(type == FieldType.Shape ? new GeometryField(fieldName, alias, srs)
                    : new Field(fieldName, alias, type, f.get("length") == null ? 0 : ((Number) f.get("length")).intValue()));
        }
        info.fields = fields;
        return info;
    }

    private void prepareRegistry() throws SQLException {
        if (dataExist("select 1 from information_schema.tables where lower(table_name) = 'gdb_dataset'")) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table if not exists gdb_dataset (name_key varchar(255) primary key, "
                    + "name varchar(255) not null, type varchar(32) not null, parent varchar(255), alias varchar(255), "
                    + "srid int, feature_type varchar(32), shape_field varchar(255), oid_field varchar(255), "
                    + "subtype_field varchar(255), data_phase varchar(255), xmin double precision, ymin double precision, "
                    + "xmax double precision, ymax double precision)");
            statement.execute("create table if not exists gdb_field (dataset varchar(255) not null, idx int not null, "
                    + "name varchar(255) not null, alias varchar(255), type varchar(32) not null, length int, "
                    + "primary key (dataset, idx))");
            statement.execute("create aggregate if not exists st_extent for '" + StExtent.class.getName() + "'");
        }
    }

    private static String sqlType(IField field) {
        switch (field.getFieldType()) {
            case OID:
                return "bigint generated by default as identity primary key";
            case Short:
                return "smallint";
            case Int:
                return "integer";
            case Long:
                return "bigint";
            case Float:
                return "real";
            case Double:
                return "double precision";
            case Decimal:
                return "decfloat";
            case DateTime:
                return "timestamp";
            case Shape:
                return "character large object";
            default:
                int length = field instanceof Field ? ((Field) field).getLength() : 0;
                return length > 0 ? "varchar(" + length + ")" : "varchar";
        }
    }

    /**
     * The ST_EXTENT aggregate of the geodatabases: the bounding box of WKT values, as
     * BOX(minx miny,maxx maxy); null when there is no geometry.
     */
    public static class StExtent implements Aggregate {
        private final Envelope envelope = new Envelope();

        @Override
        public int getInternalType(int[] inputTypes) {
            return Types.VARCHAR;
        }

        @Override
        public void add(Object value) throws SQLException {
            String wkt = value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length())
                    : value == null ? null : value.toString();
            Geometry geometry = GeometryFunc.toJts(GeometryFunc.createGeometry(wkt));
            if (geometry != null) {
                envelope.expandToInclude(geometry.getEnvelopeInternal());
            }
        }

        @Override
        public Object getResult() {
            if (envelope.isNull()) {
                return null;
            }
            return "BOX(" + plain(envelope.getMinX()) + " " + plain(envelope.getMinY()) + "," + plain(envelope.getMaxX())
                    + " " + plain(envelope.getMaxY()) + ")";
        }

        private static String plain(double value) {
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
    }
}
