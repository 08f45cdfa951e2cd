package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's application catalog. It keeps no tree of its own: a node id that is
 * the id of an existing dataset is the data node of that dataset.
 */
@Service
public class AppCatalogNodeService {
    @Resource
    private DataSourceService dataSourceService;

    /** The data node of the dataset of that id, null when there is no such dataset. */
    public AppCatalogNodeDTO getNodeDetail(String nodeId) {
        DatasetDTO dataset;
        try {
            dataset = dataSourceService.getDatasetDetail(nodeId);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (dataset == null) {
            return null;
        }
        AppCatalogDataNodeDTO node = new AppCatalogDataNodeDTO();
        node.setId(nodeId);
        node.setName(dataset.getAliasName());
        node.setDataset(dataset);
        return node;
    }
}
