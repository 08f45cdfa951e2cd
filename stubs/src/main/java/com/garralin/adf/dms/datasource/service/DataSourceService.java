package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.util.DatasetUtil;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's data-source service. Its data sources are the geodatabases of the
 * settings and the vector tile server (adf.vtile-server); datasets are addressed by dataset id.
 */
@Service
public class DataSourceService {
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Value("${adf.vtile-server:vtile}")
    private String vtileServer;

    /** The details of the dataset (a FeatureClassDTO or FeatureDatasetDTO), null when it is missing. */
    public DatasetDTO getDatasetDetail(String datasetId) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        return geoDatabaseService.getDatasetDetail(nameInfo.getDsKey(), DatasetTypeEnum.getByValue(nameInfo.getType()),
                nameInfo.getName());
    }

    public DataQueryResult queryData(String datasetId, QueryFilterDTO filter) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        return geoDatabaseService.queryGeoDataset(nameInfo.getDsKey(), nameInfo.getName(), filter);
    }

    /** The data source of a geodatabase key or of the vector tile server, null for another key. */
    public DataSourceDTO getDataSourceDetail(String dsKey) {
        if (dsKey == null || (!dsKey.equals(vtileServer) && geoDatabaseService.getDatabaseDetail(dsKey) == null)) {
            return null;
        }
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setKey(dsKey);
        dataSource.setName(dsKey);
        return dataSource;
    }
}
