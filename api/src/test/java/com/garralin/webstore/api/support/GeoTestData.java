package com.garralin.webstore.api.support;

import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test data made through the stand-in's own API: feature classes in a geodatabase and local file
 * geodatabases (NAME.gdb folders).
 */
public final class GeoTestData {

    private static volatile CountDownLatch gateReached = new CountDownLatch(0);
    private static volatile CountDownLatch gateOpened = new CountDownLatch(0);

    private GeoTestData() {
    }

    /**
     * A feature class with OBJECTID, SHAPE and the given fields, given as name, type pairs
     * (FieldType), in a feature dataset when one is given.
     */
    public static IFeatureClass featureClass(IFeatureWorkspace workspace, IFeatureDataset dataset, String name,
                                             FeatureType type, Object... nameTypePairs) {
        Fields fields = new Fields();
        fields.addField(FieldUtil.buildObjectIdField("OBJECTID", "OBJECTID"));
        fields.addField(FieldUtil.buildShapeField("SHAPE", "SHAPE", GeometryType.valueOf(type.name()), 4490));
        for (int i = 0; i < nameTypePairs.length; i += 2) {
            FieldType fieldType = (FieldType) nameTypePairs[i + 1];
            String fieldName = (String) nameTypePairs[i];
            fields.addField(fieldType == FieldType.String ? new Field(fieldName, fieldName, fieldType, 200)
                    : new Field(fieldName, fieldName, fieldType));
        }
        return dataset == null ? workspace.createFeatureClass(name, fields, type, "SHAPE", "")
                : dataset.createFeatureClass(name, fields, type, "SHAPE", "");
    }

    /** Inserts one feature: its WKT and then field name, value pairs. */
    public static void insert(IFeatureClass featureClass, String wkt, Object... nameValuePairs) {
        IFeatureCursor cursor = featureClass.insertFeature();
        try {
            IFeature feature = featureClass.createFeature();
            feature.setGeometry(GeometryFunc.createGeometry(wkt));
            for (int i = 0; i < nameValuePairs.length; i += 2) {
                feature.setValue((String) nameValuePairs[i], nameValuePairs[i + 1]);
            }
            cursor.insertFeature(feature);
        } finally {
            cursor.release();
        }
    }

    /** Creates the local file geodatabase folder NAME.gdb under the parent folder and opens it. */
    public static IFeatureWorkspace fileGdb(Path parent, String name) {
        return WorkspaceUtil.createLocalFileGeodatabase(parent.resolve(name + ".gdb").toString());
    }

    /** A square polygon with its lower left corner at x, y. */
    public static String square(double x, double y, double size) {
        return String.format("POLYGON((%s %s, %s %s, %s %s, %s %s, %s %s))", x, y, x + size, y, x + size, y + size,
                x, y + size, x, y);
    }

    /**
     * Declares the SQL function NAME() in the workspace: it answers 1, and while the gate is closed
     * a query calling it waits (at most 30 seconds) until the gate opens, so a runner can be held
     * in the middle of a query.
     */
    public static void gateFunction(IFeatureWorkspace workspace, String name) {
        workspace.excuteSql("create alias if not exists " + name + " for '" + GeoTestData.class.getName() + ".gate'");
    }

    public static int gate() throws InterruptedException {
        gateReached.countDown();
        gateOpened.await(30, TimeUnit.SECONDS);
        return 1;
    }

    public static void closeGate() {
        gateOpened = new CountDownLatch(1);
        gateReached = new CountDownLatch(1);
    }

    /** Waits (at most 30 seconds) until a query reaches the closed gate; answers whether one did. */
    public static boolean awaitGateReached() throws InterruptedException {
        return gateReached.await(30, TimeUnit.SECONDS);
    }

    public static void openGate() {
        gateOpened.countDown();
    }
}
