package com.garralin.webstore.datamodel.service;

import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.webstore.datamodel.dto.metaData.MetaQueryFilterDTO;
import com.garralin.webstore.datamodel.dto.metaData.MetaStatQueryFilterDTO;
import com.garralin.webstore.datamodel.entity.InputSpatialData;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface InputSpatialDataService {


    List<InputSpatialData> getInputSpatialDatas(String dataPhase, String dataSourceId, String datasetId);

    List<InputSpatialData> getInputSpatialDatas(String dataPhase, String dataSourceId, List<String> datasetId);


    List<InputSpatialData> getInputSpatialDataByTime(String groupName);

    /**
     * exist and msg are RefObject holders, so the implementation can report back more than the
     * boolean result.
     */
    boolean beginWriteInputInfo(InputSpatialData inputSpatialData, boolean append, boolean update,
                                RefObject<Boolean> exist, RefObject<String> msg);

    void endWriteInputInfo(InputSpatialData inputSpatialData);

    boolean inputMetaData(InputSpatialData m, String field78, Map<String, String> mappings);

    int deleteInputInfoByDataset(String datasetId, String dataSourceId);

    boolean hasDatasetMetaData(String datasetId);

    /**
     * pageNo and pageSize are boxed Integers, so null can reach the implementation.
     */
    List<DataQueryResult> queryDataWithMetaData(MetaQueryFilterDTO filter, Integer pageNo, Integer pageSize);

    String exportMetaData(MetaQueryFilterDTO filter, HttpServletResponse response);

    void downloadMetaData(String fileName);

    Map<String,List<StatQuerySingleResultDTO>> queryStat(MetaStatQueryFilterDTO filter);

    DataQueryResult identifyMetaData(String datasetId, String geometry);

    List<String> getMetaDataRange(String datasetId, String targetField);
}
