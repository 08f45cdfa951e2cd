package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.gis.geodb.FeatureWorkspace;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's opening of geodatabases: a workspace over the JDBC url of the
 * connection details.
 */
public class GeoDatabaseUtil {
    private static final Logger log = LoggerFactory.getLogger(GeoDatabaseUtil.class);

    /** The opened workspace, null when there are no details or the database cannot be opened. */
    public static IFeatureWorkspace openGeoDatabase(DatabaseDTO database) {
        if (database == null || database.getUrl() == null) {
            return null;
        }
        try {
            return FeatureWorkspace.open(database.getUrl());
        } catch (RuntimeException e) {
            log.error("geodatabase {} cannot be opened: {}", database.getKey(), e.getMessage());
            return null;
        }
    }
}
