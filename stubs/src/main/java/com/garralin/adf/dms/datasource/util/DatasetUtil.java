package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.gis.geodb.FeatureWorkspace;

/**
 * Stand-in for the platform's dataset ids: {@code dsKey:Type:name}, the name without the default
 * schema, so public.X and X give the same id.
 */
public class DatasetUtil {

    public static DatasetNameInfo getDatasetNameInfo(String datasetId) {
        return new DatasetNameInfo(datasetId);
    }

    public static String getDatasetId(String dsKey, DatasetTypeEnum type, String datasetName) {
        return dsKey + ":" + type.name() + ":" + FeatureWorkspace.resolveName(datasetName);
    }
}
