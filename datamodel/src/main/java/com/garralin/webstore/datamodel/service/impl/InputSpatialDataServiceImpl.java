/*
 * Keeps one import record per map sheet, dataset and time phase, and links each record to a
 * metadata row in a geodatabase table. An import calls beginWriteInputInfo to insert or reuse the
 * record under a fresh transaction id. It may then call inputMetaData to write the metadata row
 * and put its table and object id on the record, and ends with endWriteInputInfo, which saves the
 * record by primary key. The query, export, statistics and identify paths first find import
 * records through the DAO, then turn their metadata ids into an OR condition of "oid = 'id'" terms
 * run on the metadata table. exportMetaData writes an Excel file into a folder named by a UUID,
 * and downloadMetaData serves it later by that UUID.
 */
package com.garralin.webstore.datamodel.service.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.webstore.datamodel.dao.InputSpatialDataDao;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.datamodel.dto.metaData.MetaQueryFilterDTO;
import com.garralin.webstore.datamodel.dto.metaData.MetaStatQueryFilterDTO;
import com.garralin.webstore.datamodel.entity.CmIndexLayer;
import com.garralin.webstore.datamodel.entity.InputSpatialData;
import com.garralin.webstore.datamodel.service.IndexLayerService;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Holds no state of its own beyond the injected services; beginWriteInputInfo is synchronized on
 * this instance, so checks and writes of import records made through it do not overlap.
 */
@Service
public class InputSpatialDataServiceImpl implements InputSpatialDataService {
    private static final Logger log = LoggerFactory.getLogger(InputSpatialDataServiceImpl.class);

    @Resource
    private InputSpatialDataDao inputSpatialDataDao;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private IndexLayerService indexLayerService;

    /**
     * 获取图幅号对应的入库信息(可多选)
     *
     * @param dbKey
     * @param datasetName
     * @param mapNum
     * @return
     */
    @Override
    public List<InputSpatialData> getInputSpatialDatas(String dbKey, String datasetName, String mapNum) {
        // Several records can share one map number, for example one per time phase, so a list is
        // returned.
        return inputSpatialDataDao.selectByMapNum(mapNum, dbKey, datasetName);
    }

    @Override
    public List<InputSpatialData> getInputSpatialDatas(String dsKey, String datasetName, List<String> mapNumList) {
        return inputSpatialDataDao.selectByMapNums(mapNumList, dsKey, datasetName);
    }

    /**
     * 根据时相获取入库信息
     *
     * @param time
     * @return
     */
    @Override
    public List<InputSpatialData> getInputSpatialDataByTime(String time) {
        return inputSpatialDataDao.selectByTime(time);
    }

    /**
     * 开始写入入库信息
     *
     * @param inputInfo      入库信息
     * @param skipRepeated   跳过重复图幅
     * @param onlyMeta       只填充元数据
     * @param dataCanInput   数据可入库
     * @param errorMsg       错误信息
     * @return 执行结果
     */
    @Override
    public synchronized boolean beginWriteInputInfo(InputSpatialData inputInfo, boolean skipRepeated, boolean onlyMeta, RefObject<Boolean> dataCanInput, RefObject<String> errorMsg) {
        // Starts at false so every early return, including the skipped-duplicate case that returns
        // true, tells the caller not to import data.
        dataCanInput.set(false);
        // 检查重复数据
        List<InputSpatialData> existInputInfos = inputSpatialDataDao.selectByMapNum(inputInfo.getMapNo(), inputInfo.getDbKey(), inputInfo.getPhysicalDatasetName());
        // No record yet for this sheet: metadata-only runs fail because there is no spatial data
        // to attach metadata to, and full runs insert a new record.
        if (existInputInfos.size() == 0) {
            if (onlyMeta) {
                errorMsg.set(String.format("%s空间数据未入库", inputInfo.getMapNo()));
                return false;
            }
            // 创建新的入库信息
            inputInfo.setId(null);
            inputInfo.setTransactionId(UUID.randomUUID().toString());
            inputInfo.setStartTime(new Date());
            inputSpatialDataDao.insert(inputInfo);
            dataCanInput.set(true);
            return true;
        } else {
            // Only the first record the DAO returns is checked and reused.
            InputSpatialData existInputInfo = existInputInfos.get(0);
            String year = existInputInfo.getYear();
            // Both years must be non-empty; otherwise the else branch asks for a time phase.
            if (!StringUtil.isEmpty(year) && !StringUtil.isEmpty(inputInfo.getYear())) {
                // 检测年代是否老旧
                if (year.length() == 4) {
                    if (Integer.parseInt(year) > Integer.parseInt(inputInfo.getYear())) {
                        errorMsg.set(String.format("存在年代早于%s的数据", inputInfo.getYear()));
                        return false;
                    }
                } else if (year.length() >= 8) {
                    if (DateUtil.parse(year).after(DateUtil.parse(inputInfo.getYear()))) {
                        errorMsg.set(String.format("存在时间早于%s的数据", inputInfo.getYear()));
                        return false;
                    }
                }

                // A metadata-only run must target exactly the phase already imported, so equal
                // years are required.
                if (onlyMeta && !year.equals(inputInfo.getYear())) {
                    errorMsg.set(String.format("%s[%s]空间数据未入库", inputInfo.getMapNo(), inputInfo.getYear()));
                    return false;
                }

                // 检查是否跳过重复图幅
                if (skipRepeated && (!onlyMeta || !StringUtil.isEmptyOrWhiteSpace(existInputInfo.getMetaDataId()))) {
                    errorMsg.set(String.format("%s存在重复数据", inputInfo.getMapNo()));
                    return true;
                }

                // 保持原来入库信息
                inputInfo.setMetadataPath(existInputInfo.getMetadataPath());
                inputInfo.setMetaTableName(existInputInfo.getMetaTableName());
                inputInfo.setMetaDataId(existInputInfo.getMetaDataId());
                inputInfo.setOidFieldName(existInputInfo.getOidFieldName());
                inputInfo.setId(existInputInfo.getId());
                inputInfo.setTransactionId(UUID.randomUUID().toString());
                inputInfo.setStartTime(new Date());
                inputSpatialDataDao.updateByPrimaryKey(inputInfo);
                dataCanInput.set(true);
                return true;
            } else {
                errorMsg.set("请输入数据时相");
                return false;
            }
        }
    }

    /**
     * 结束写入入库信息
     *
     * @param inputInfo
     */
    @Override
    public void endWriteInputInfo(InputSpatialData inputInfo) {
        // Replaces the UUID set by beginWriteInputInfo with "0" and saves every field on the
        // object, including metadata fields set by inputMetaData.
        inputInfo.setFinishedTime(new Date());
        inputInfo.setTransactionId("0");
        inputSpatialDataDao.updateByPrimaryKey(inputInfo);
    }

    /**
     * 填充元数据主键
     *
     * @param inputInfo      入库信息
     * @param newMetaTableName  元数据表
     * @param metaData       元数据
     * @return
     */
    @Override
    public boolean inputMetaData(InputSpatialData inputInfo, String newMetaTableName, Map<String, String> metaData) {
        // Reads the old table and oid before anything changes, so the previous metadata row can be
        // removed first.
        String dbKey = inputInfo.getDbKey();
        String metaTableName = inputInfo.getMetaTableName();
        String metaOid = inputInfo.getMetaDataId();
        IFeatureWorkspace featureWorkspace = null;
        ICursor insertCursor = null;
        try {
            featureWorkspace = geoDatabaseService.openGeoWorkspace(dbKey);
            ITable table = null;
            // 删除旧表中的元数据
            if (StringUtil.isNotEmpty(metaTableName)) {
                // An empty stored table name means no metadata was written before, so nothing is
                // opened and nothing is deleted.
                table = featureWorkspace.openTable(metaTableName);
            }

            if (table != null && metaOid != null) {
                // The old row is deleted before the new one is inserted, so an exception later in
                // this method leaves the sheet with no metadata row.
                table.deleteRow(metaOid);
            }

            // When the new table name equals the old one (ignoring case), the table already opened
            // is reused. A different name, or no old name, opens the new table, and a null result
            // stops with an exception.
            if (!newMetaTableName.equalsIgnoreCase(metaTableName)) {
                table = featureWorkspace.openTable(newMetaTableName);
                if (table == null) {
                    throw new RuntimeException(newMetaTableName + " 元数据表打开失败");
                }
            }
            IRow row = table.createRow();
            // Each metadata key is matched, ignoring case, against field names first or aliases in
            // field order; the first match gets the value. Keys that match no field are dropped
            // silently.
            for (String key : metaData.keySet()) {
                for (IField field : table.getFields()) {
                    if (field.getName().equalsIgnoreCase(key) || field.getAliasName().equalsIgnoreCase(key)) {
                        row.setValue(field.getName(), metaData.get(key));
                        break;
                    }
                }
            }
            insertCursor = table.insertRow();
            insertCursor.insertRow(row);
            // The object id is only known after the insert cursor runs; without it the record
            // could not point at the new row.
            if (row.getObjectId() == null) {
                throw new RuntimeException("插入元数据未生成主键id");
            }
            // These fields change only the in-memory record; they reach the database when the
            // caller later saves it, for example through endWriteInputInfo.
            inputInfo.setMetaTableName(newMetaTableName);
            inputInfo.setMetaDataId(row.getObjectId().toString());
            inputInfo.setOidFieldName(table.getOidFieldName());

            return true;
        } finally {
            // The cursor is released before the workspace is closed, and both happen on success
            // and on failure.
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (featureWorkspace != null) {
                featureWorkspace.close();
            }
        }
    }

    @Override
    public int deleteInputInfoByDataset(String dbKey, String datasetName) {
        // Returns the number of deleted records as reported by the DAO.
        return inputSpatialDataDao.deleteByDataset(dbKey, datasetName);
    }

    /**
     * 是否存在元数据
     *
     * @param datasetId
     * @return
     */
    @Override
    public boolean hasDatasetMetaData(String datasetId) {
        // The dataset id is split into data source key and short name, which are the keys import
        // records are stored under.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        return inputSpatialDataDao.selectMetaDataCount(nameInfo.getDsKey(), nameInfo.getShortName()) > 0;
    }

    /**
     * 根据元数据查询数据
     *
     * @param metaFilterDTO
     * @return
     */
    @Override
    public List<DataQueryResult> queryDataWithMetaData(MetaQueryFilterDTO metaFilterDTO, Integer pageIndex, Integer rows) {
        // Input records are fetched once, then grouped so that each data source and metadata table
        // is queried once.
        List<InputSpatialData> dataList = getInputMetaDatas(metaFilterDTO);
        List<DataQueryResult> queryResults = new ArrayList<>();
        if (dataList.size() == 0) {
            return queryResults;
        }

        // Records are grouped by the untrimmed key; the trim below only affects the key passed to
        // the query.
        Map<String, List<InputSpatialData>> dsKeyGroups = dataList.stream().collect(Collectors.groupingBy(f -> f.getDbKey()));
        for (String dsKey : dsKeyGroups.keySet()) {
            List<InputSpatialData> sameDbKeys = dsKeyGroups.get(dsKey);
            dsKey = dsKey.trim();
            Map<String, List<InputSpatialData>> tableNameGroups = sameDbKeys.stream().collect(Collectors.groupingBy(f -> f.getMetaTableName()));
            for (String tableName : tableNameGroups.keySet()) {
                List<InputSpatialData> items = tableNameGroups.get(tableName);
                // The object id field name is taken from the first record of the group, so all
                // records in one table are expected to share it. For field OBJECTID and ids 3 and
                // 7 the condition becomes "OBJECTID = '3' or OBJECTID = '7'".
                String oidFldName = items.get(0).getOidFieldName();
                List<String> metaDataIdFilters = ListUtil.convertAll(items, f -> String.format("%s = '%s'", oidFldName, f.getMetaDataId()));

                QueryFilterDTO queryFilter = new QueryFilterDTO();
                // The same page index and size apply to every table separately, so each result is
                // paged on its own.
                queryFilter.setPageIndex(pageIndex);
                queryFilter.setRows(rows);
                queryFilter.setReturnCount(true);
                queryFilter.setCondition(String.join(" or ", metaDataIdFilters));
                try {
                    DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, tableName, queryFilter);
                    queryResults.add(queryResult);
                } catch (Exception e) {
                    log.error("元数据查询失败：" + e.getMessage(), e);
                }
            }
        }
        return queryResults;
    }

    private List<InputSpatialData> getInputMetaDatas(MetaQueryFilterDTO metaFilterDTO) {
        // A blank phase is set to null on the caller's filter object, so the DAO gets null instead
        // of whitespace.
        if (StringUtil.isEmptyOrWhiteSpace(metaFilterDTO.getDataPhase())) {
            metaFilterDTO.setDataPhase(null);
        }

        // 指定关联空间数据库
        String datasetDsKey = null;
        String datasetName = null;
        // 指定关联元数据表
        String metaTableName = null;
        // The spatial dataset id gives both data source key and short name, while the metadata
        // dataset id gives only the table short name.
        if (StringUtil.isNotEmpty(metaFilterDTO.getDatasetId())) {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(metaFilterDTO.getDatasetId());
            datasetDsKey = nameInfo.getDsKey();
            datasetName = nameInfo.getShortName();
        }

        if (StringUtil.isNotEmpty(metaFilterDTO.getMetaDatasetId())) {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(metaFilterDTO.getMetaDatasetId());
            metaTableName = nameInfo.getShortName();
        }
        // 通过文件入库信息获取oid
        return inputSpatialDataDao.queryMetaData(metaFilterDTO.getFrames(), metaFilterDTO.getTypes(),
                metaFilterDTO.getDataPhase(), datasetDsKey, datasetName, metaTableName);
    }

    /**
     * 导出元数据
     *
     * @param metaFilterDTO
     * @param response
     * @return 下载id
     */
    @Override
    public String exportMetaData(MetaQueryFilterDTO metaFilterDTO, HttpServletResponse response) {
        // The metadata dataset name is used only for the file and sheet names; the query itself
        // uses the table recorded on the first input record.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(metaFilterDTO.getMetaDatasetId());

        // 获取元数据id
        List<InputSpatialData> inputDataList = getInputMetaDatas(metaFilterDTO);

        if (inputDataList.size() == 0) {
            return "";
        }

        // All matched records are assumed to share the first record's data source, metadata table
        // and oid field, since one query is built from them.
        String dsKey = inputDataList.get(0).getDbKey();
        String metaTableName = inputDataList.get(0).getMetaTableName();
        String oidFldName = inputDataList.get(0).getOidFieldName();
        List<String> metaDataIdFilters = ListUtil.convertAll(inputDataList, f -> String.format("%s = '%s'", oidFldName, f.getMetaDataId()));

        // 创建excel文件
        String excelPath = "";
        // Each export gets its own folder named by a random UUID, and the UUID is returned as the
        // download id.
        String id = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }
        excelPath = Paths.get(localPath.toString(), nameInfo.getShortName() + ".xlsx").toString();
        File excelFile = new File(excelPath);
        // A file left under the same name is removed first so the writer starts fresh.
        if (excelFile.exists()) {
            excelFile.delete();
        }

        ExcelUtil.registerConverter();

        // Try-with-resources closes the writer, which completes the xlsx file before the id is
        // returned.
        try (ExcelWriter excelWriter = EasyExcel.write(excelFile).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet(nameInfo.getShortName()).build();
            QueryFilterDTO queryFilter = new QueryFilterDTO();
            queryFilter.setPageIndex(0);
            // One page of at most 50000 rows without a total count; matches beyond that are not
            // exported.
            queryFilter.setRows(50000);
            queryFilter.setReturnCount(false);
            queryFilter.setCondition(String.join(" or ", metaDataIdFilters));
            DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, metaTableName, queryFilter);

            List<List<Object>> dataList = new ArrayList<>();
            // The first sheet row holds field aliases. Each later row lists attribute values in
            // the same field order, looked up by field name, so columns line up with titles.
            List<Object> titles = ListUtil.convertAll(queryResult.getFields(), f -> f.getAlias());
            dataList.add(titles);
            for (FeatureResult feature : queryResult.getData()) {
                List<Object> item = new ArrayList<>();
                for (ReturnField field : queryResult.getFields()) {
                    item.add(feature.getAttributes().get(field.getName()));
                }

                dataList.add(item);
            }

            excelWriter.write(dataList, writeSheet);
        }

        return id;
    }

    /**
     * 下载元数据文件
     *
     * @param id 下载id
     */
    @Override
    public void downloadMetaData(String id) {
        // Blank ids are ignored without logging.
        if (StringUtil.isEmptyOrWhiteSpace(id)) {
            return;
        }
        // The id is resolved against the normalized output folder. Results outside it, such as
        // "../x", or equal to it, such as ".", are rejected with a log entry.
        Path basePath = OutputPathConfig.getOutputPath().toAbsolutePath().normalize();
        Path localPath = basePath.resolve(id).normalize();
        if (!localPath.startsWith(basePath) || localPath.equals(basePath)) {
            log.error("下载id无效，下载失败！");
            return;
        }
        File dir = localPath.toFile();
        if (!dir.exists()) {
            log.error("文件丢失，下载失败！");
            return;
        }

        // exportMetaData puts a single file in each folder, so the first listed entry is the
        // export. An empty folder sends nothing.
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            DownloadUtil.downloadFile(files[0].getPath());
        }
    }

    /**
     * 元数据统计
     *
     * @param statFilter
     * @return
     */
    @Override
    public Map<String, List<StatQuerySingleResultDTO>> queryStat(MetaStatQueryFilterDTO statFilter) {
        // 指定关联空间数据库
        String datasetName = null;
        // The spatial dataset only narrows records by short name; the data source key used for
        // both lookups comes from the metadata dataset.
        if (StringUtil.isNotEmpty(statFilter.getDatasetId())) {
            DatasetNameInfo nameInfo = new DatasetNameInfo(statFilter.getDatasetId());
            datasetName = nameInfo.getShortName();
        }

        // 指定关联元数据表
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(statFilter.getMetaDatasetId());
        if (StringUtil.isEmptyOrWhiteSpace(statFilter.getDataPhase())) {
            statFilter.setDataPhase(null);
        }

        // 通过文件入库信息获取元数据id
        List<InputSpatialData> inputDataList = inputSpatialDataDao.queryMetaData(statFilter.getFrames(), statFilter.getTypes(),
                statFilter.getDataPhase(), nameInfo.getDsKey(), datasetName, nameInfo.getShortName());

        if (inputDataList.size() == 0) {
            return new LinkedHashMap<>();
        }

        // As in the other paths, the oid field name of the first record builds the OR condition
        // for all records.
        String oidFldName = inputDataList.get(0).getOidFieldName();
        List<String> metaDataIdFilters = ListUtil.convertAll(inputDataList, f -> String.format("%s = '%s'", oidFldName, f.getMetaDataId()));

        StatQueryFilterDTO statDTO = new StatQueryFilterDTO();
        statDTO.setStatMethod(statFilter.getStatMethod());
        statDTO.setGroupBy(statFilter.getGroupBy());
        statDTO.setFields(statFilter.getFields());
        statDTO.setPrecision(statFilter.getPrecision());
        statDTO.setCondition(String.join(" or ", metaDataIdFilters));
        // The statistics query uses the metadata dataset's name, not its short name, under the
        // metadata data source.
        List<StatQueryResultDTO> multiResult = geoDatabaseService.queryDataStatistics(nameInfo.getDsKey(), nameInfo.getName(), statDTO);
        // 统一结果结构
        Map<String, List<StatQuerySingleResultDTO>> statResult = new HashMap<>(0);
        for (StatQueryResultDTO result : multiResult) {
            String group = "";
            // Without a group-by every result uses the key "", so with several results only the
            // last one is kept. With grouping, equal group values also replace earlier entries.
            if (!StringUtil.isEmptyOrWhiteSpace(statDTO.getGroupBy())) {
                // 当前只支持单个分组字段
                String groupFld = result.getGroups().keySet().stream().findFirst().get();
                // Only the first group field's value is used, cast to String. For groupBy "f_type"
                // with groups {f_type: "A"} and values {area: 12.5}, the map gets "A" → [name
                // area, group A, value 12.5].
                group = (String) result.getGroups().get(groupFld);
            }

            List<StatQuerySingleResultDTO> itemList = new ArrayList<>();
            for (String statField : result.getValues().keySet()) {
                StatQuerySingleResultDTO item = new StatQuerySingleResultDTO();
                item.setName(statField);
                item.setGroupName(group);
                // Statistic values are cast to Double; any other numeric type throws
                // ClassCastException.
                item.setValue((Double) result.getValues().get(statField));
                itemList.add(item);
            }
            statResult.put(group, itemList);
        }

        return statResult;
    }

    @Override
    public DataQueryResult identifyMetaData(String nodeId, String objectId) {
        // Spring Assert throws IllegalArgumentException when the node or dataset is missing.
        // Non-data nodes are rejected before the dataset is read.
        AppCatalogNodeDTO appCatalogNode = appCatalogNodeService.getNodeDetail(nodeId);
        Assert.notNull(appCatalogNode, "目录节点不存在！");
        if (!(appCatalogNode instanceof AppCatalogDataNodeDTO)) {
            throw new RuntimeException("不存在元数据！");
        }
        DatasetDTO dataset = ((AppCatalogDataNodeDTO) appCatalogNode).getDataset();
        Assert.notNull(dataset, "数据实体不存在！");
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());

        String dsKey = dataset.getDsKey();
        String physicalDatasetName = "";
        IFeatureWorkspace featureWorkspace = null;
        IFeature feature = null;
        // The physical dataset name is the name import records are stored under. For a feature
        // class it is the parent's short name, and a class without a parent finds no metadata. For
        // a mosaic dataset it is the dataset's own name, and the feature comes from its catalog.
        switch (datasetType) {
            case FeatureClass:
                FeatureClassDTO featureClassDTO = (FeatureClassDTO) dataset;
                if(StringUtil.isNotEmpty(featureClassDTO.getParentId())){
                    DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(featureClassDTO.getParentId());
                    physicalDatasetName = datasetNameInfo.getShortName();
                    try {
                        featureWorkspace = geoDatabaseService.openGeoWorkspace(dataset.getDsKey());
                        IFeatureClass featureClass = featureWorkspace.openFeatureClass(dataset.getName());
                        feature = featureClass.getFeature(objectId);
                    }finally {
                        if(featureWorkspace != null)
                            featureWorkspace.close();
                    }
                }
                break;
            case MosaicDataset:
                physicalDatasetName = dataset.getName();
                try {
                    featureWorkspace = geoDatabaseService.openGeoWorkspace(dataset.getDsKey());
                    IMosaicDataset mosaicDataset = featureWorkspace.openMosaicDataset(dataset.getName());
                    feature = mosaicDataset.getCatalog().getFeature(objectId);
                }finally {
                    if(featureWorkspace != null)
                        featureWorkspace.close();
                }
                break;
            default:
                throw new RuntimeException("不存在元数据！");
        }

        if (StringUtil.isEmptyOrWhiteSpace(physicalDatasetName) || feature == null) {
            throw new RuntimeException("不存在元数据！");
        }

        // The map number must sit in a field named f_frame; it is the key that links the picked
        // feature to its import records.
        int fieldIndex = feature.getFields().findFieldIndex("f_frame");
        if(fieldIndex < 0){
            throw new RuntimeException("无分幅字段，不存在元数据！");
        }

        Object valueObj = feature.getValue(fieldIndex);

        if(valueObj == null){
            throw new RuntimeException("无图幅号，不存在元数据！");
        }

        // All import records for the sheet are used, for example one per time phase. Their table
        // and oid field come from the first record.
        List<InputSpatialData> inputInfos = inputSpatialDataDao.selectByMapNum(valueObj.toString(),
                dsKey, physicalDatasetName);

        if (inputInfos.size() == 0) {
            throw new RuntimeException("无元数据！");
        }
        String metaTableName = inputInfos.get(0).getMetaTableName();
        String oidFieldName = inputInfos.get(0).getOidFieldName();

        QueryFilterDTO queryFilter = new QueryFilterDTO();
        queryFilter.setReturnCount(true);
        queryFilter.setCondition(String.join(" or ", ListUtil.convertAll(inputInfos, f -> String.format("%s = '%s'",
                oidFieldName, f.getMetaDataId()))));
        DataQueryResult queryResult = null;
        try {
            queryResult = geoDatabaseService.queryGeoDataset(dsKey, metaTableName, queryFilter);
        } catch (Exception e) {
            log.error("元数据表查询失败：" + e.getMessage(), e);
            throw new RuntimeException("元数据表查询失败！");
        }

        if (queryResult == null || queryResult.getData() == null || queryResult.getData().size() == 0) {
            throw new RuntimeException("未查询到元数据！");
        }
        return queryResult;
    }

    @Override
    public List<String> getMetaDataRange(String metaDatasetId, String oid) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(metaDatasetId);
        // The record is found by the metadata table's data source, short name and object id, the
        // reverse of the link made by inputMetaData.
        InputSpatialData inputSpatialData = inputSpatialDataDao.selectMetaData(nameInfo.getDsKey(), nameInfo.getShortName(), oid);
        Assert.notNull(inputSpatialData, "元数据不存在");

        // The index layer is chosen by the record's scale, and the first layer found is used.
        List<CmIndexLayer> indexLayers = indexLayerService.getSysIndexLayerByScale(inputSpatialData.getScale());
        if (indexLayers == null || indexLayers.size() == 0) {
            throw new RuntimeException(inputSpatialData.getScale() + "接图表不存在");
        }
        SysIndexLayerQueryDTO queryDTO = new SysIndexLayerQueryDTO();
        queryDTO.setId(indexLayers.get(0).getId());
        queryDTO.setMapNumbers(inputSpatialData.getMapNo());
        List<SysIndexLayerQueryResultDTO> resultDTOS = indexLayerService.queryIndexLayer(queryDTO);

        // Returns the geometries of the index sheets matching the record's map number.
        return ListUtil.convertAll(resultDTOS, r -> r.getGeometry());
    }
}
