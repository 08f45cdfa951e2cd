package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.geodb.FeatureWorkspace;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's local file geodatabases. A file geodatabase is a folder NAME.gdb
 * holding a marker file named gdb and the H2 database of the stand-in's engine (data.mv.db).
 */
public class WorkspaceUtil {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceUtil.class);
    private static final String MARKER = "gdb";
    private static final String DATABASE = "data";
    private static final String OPTIONS = ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";

    /** The opened file geodatabase, null when the folder, its marker or its database is missing. */
    public static IFeatureWorkspace openLocalFileGeodatabase(String path) {
        File folder = path == null ? null : new File(path);
        if (folder == null || !folder.isDirectory() || !new File(folder, MARKER).exists()) {
            return null;
        }
        try {
            return FeatureWorkspace.open(url(folder) + ";IFEXISTS=TRUE");
        } catch (RuntimeException e) {
            log.error("file geodatabase {} cannot be opened: {}", path, e.getMessage());
            return null;
        }
    }

    /** Creates the folder (and its parents), the marker and the database, and opens it. */
    public static IFeatureWorkspace createLocalFileGeodatabase(String path) {
        File folder = new File(path);
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create folder");
            }
            File marker = new File(folder, MARKER);
            if (!marker.exists() && !marker.createNewFile()) {
                throw new IOException("cannot create marker");
            }
        } catch (IOException e) {
            throw new IllegalStateException("file geodatabase " + path + " cannot be created: " + e.getMessage(), e);
        }
        return FeatureWorkspace.open(url(folder));
    }

    private static String url(File folder) {
        return "jdbc:h2:file:" + new File(folder.getAbsoluteFile(), DATABASE).getPath() + OPTIONS;
    }
}
