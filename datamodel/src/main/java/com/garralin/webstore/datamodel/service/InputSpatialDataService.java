/*
 * Declares the service contract for input records of spatial data and their metadata. It covers
 * looking records up by dataset and map number or by time, beginning and ending the writing of an
 * input record, and storing metadata under a table name. It also covers querying, exporting,
 * counting and identifying metadata. Records are InputSpatialData entities, and query results use
 * DataQueryResult and the statistic DTO type from the data-management library.
 */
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


    /**
     * Overloaded with the next method: this one takes a single map number and the other takes a
     * list of them.
     */
    List<InputSpatialData> getInputSpatialDatas(String dbKey, String datasetName, String mapNum);

    List<InputSpatialData> getInputSpatialDatas(String dsKey, String datasetName, List<String> mapNumList);


    List<InputSpatialData> getInputSpatialDataByTime(String time);

    /**
     * dataCanInput and errorMsg are RefObject holders, so the implementation can report back more
     * than the boolean result.
     */
    boolean beginWriteInputInfo(InputSpatialData inputInfo, boolean skipRepeated, boolean onlyMeta,
                                RefObject<Boolean> dataCanInput, RefObject<String> errorMsg);

    void endWriteInputInfo(InputSpatialData inputInfo);

    boolean inputMetaData(InputSpatialData inputInfo, String newMetaTableName, Map<String, String> metaData);

    int deleteInputInfoByDataset(String dbKey, String datasetName);

    boolean hasDatasetMetaData(String datasetId);

    /**
     * pageNo and pageSize are boxed Integers, so null can reach the implementation.
     */
    List<DataQueryResult> queryDataWithMetaData(MetaQueryFilterDTO filter, Integer pageNo, Integer pageSize);

    String exportMetaData(MetaQueryFilterDTO filter, HttpServletResponse response);

    void downloadMetaData(String id);

    /**
     * Statistic results come back grouped in a map from a String key to lists of single results.
     */
    Map<String,List<StatQuerySingleResultDTO>> queryStat(MetaStatQueryFilterDTO filter);

    DataQueryResult identifyMetaData(String nodeId, String objectId);

    List<String> getMetaDataRange(String metaDatasetId, String oid);
}
