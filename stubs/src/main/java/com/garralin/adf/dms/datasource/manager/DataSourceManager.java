package com.garralin.adf.dms.datasource.manager;

import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.FeatureWorkspace;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's dataset settings: the data phase, kept in the registry of the
 * dataset's geodatabase, and the render binding, kept by the render index service.
 */
@Component
public class DataSourceManager {
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private RenderIndexService renderIndexService;

    /** Records the data phase of a dataset; false when the dataset is missing. */
    public boolean saveDatasetDataPhase(String datasetId, String dataPhase) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        FeatureWorkspace workspace = (FeatureWorkspace) geoDatabaseService.openGeoWorkspace(nameInfo.getDsKey());
        try {
            return workspace.saveDataPhase(nameInfo.getName(), dataPhase);
        } finally {
            workspace.close();
        }
    }

    public DatasetRenderDTO getDatasetRender(String datasetId) {
        return renderIndexService.getDatasetRender(datasetId);
    }
}
