package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;

/**
 * Stand-in for the platform's ids of opened datasets.
 */
public class GeoDatasetUtil {

    public static String getGeoDatasetId(String dsKey, IGeoDataset dataset) {
        return DatasetUtil.getDatasetId(dsKey, getDatasetType(dataset), dataset.getName());
    }

    /** The dataset kind of an opened dataset. */
    public static DatasetTypeEnum getDatasetType(IGeoDataset dataset) {
        if (dataset instanceof IFeatureClass) {
            return DatasetTypeEnum.FeatureClass;
        }
        if (dataset instanceof IFeatureDataset) {
            return DatasetTypeEnum.FeatureDataset;
        }
        if (dataset instanceof IMosaicDataset) {
            return DatasetTypeEnum.MosaicDataset;
        }
        return DatasetTypeEnum.Table;
    }
}
