/*
 * Creates, classifies, lists and deletes spatial-temporal feature datasets, each made of a nonce
 * feature dataset, a work dataset whose names carry a work suffix, and version datasets named
 * after the current dataset and a version name. Creation copies template classes from a file
 * geodatabase into the target workspace twice: first as nonce classes, each of which also gets a
 * version key row holding its work layer name and a JSON record of the current and work dataset
 * names, and then as suffixed work classes. The version key row links everything else: history
 * rows reference its id, and its names let deletion find the work layer and remove emptied feature
 * datasets. Listing methods join key, history, layer update and case rows in memory, and
 * identifyQuery merges work and nonce features by GUID into per-feature update histories.
 */
package com.garralin.webstore.datamodel.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.NameMapping;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.constant.UpdateGWFieldNameConstant;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;
import com.garralin.webstore.datamodel.dto.spatialtemporal.LayerGuidFieldDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.SpatialTemporalDatasetCreateDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureClassDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionLayerDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordLayerDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.VersionDatasetInfo;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.FeatureUpdateInfo;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StDataQueryResult;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StFeatureResult;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StQueryFilterDTO;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.UpdateCaseInfo;
import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;
import com.garralin.webstore.datamodel.service.SpatialTemporalDatasetService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 时空数据库服务
 */
@Service
public class SpatialTemporalDatasetServiceImpl implements SpatialTemporalDatasetService {
    private static final Logger log = LoggerFactory.getLogger(SpatialTemporalDatasetServiceImpl.class);
    /**
     * Used only to store the data phase string of each created feature dataset and feature class,
     * keyed by dataset id.
     */
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DataSourceService dataSourceService;

    /**
     * One row per nonce feature class, written in the nonce pass of createFeatureDataset; its id
     * is the versionKey that history rows point to, and its JSON version info names the current
     * and work feature datasets the class belongs to.
     */
    @Resource
    private LayerVersionKeyInfoDao layerVersionKeyInfoDao;
    /**
     * One row per version layer: the version layer's dataset id, version name, alias, start time
     * and the versionKey of its nonce class.
     */
    @Resource
    private VersionHistoryInfoDao versionHistoryInfoDao;
    /**
     * One row per layer touched by an update case, carrying database key, dataset name, layer
     * name, case id and pre and post times.
     */
    @Resource
    private LayerUpdateInfoDao layerUpdateInfoDao;
    /**
     * One row per update case, read by primary key or in full and joined to layer rows by case id.
     */
    @Resource
    private UpdateCaseInfoDao updateCaseInfoDao;

    /**
     * Order matters: the nonce pass must run first, because addWorkFeatureDataset appends
     * "_WORK" to the name and alias on this same DTO, and the version key records written in the
     * nonce pass store the unsuffixed name.
     */
    @Override
    public void createSpatialTemporalDataset(SpatialTemporalDatasetCreateDTO createDTO) {
        //创建初值图数据集
        addNonceFeatureDataset(createDTO);
        //创建增量图数据集
        addWorkFeatureDataset(createDTO);
    }

    @Override
    public Boolean isSpatialTemporalDataset(String datasetId) {
        // Any exception, whether from the detail lookup or from switching on an unmatched type, is
        // logged and answered with false, so callers get a plain yes or no.
        try {
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetDTO.getType());
            switch (datasetType) {
                case FeatureDataset:
                    return isStFeatureDataset(datasetDTO);
                case FeatureClass:
                    return isStFeatureClass(datasetDTO);
            }
            // Types other than feature dataset and feature class are not counted as
            // spatial-temporal here.
            return false;
        } catch (Exception e) {
            log.error("获取是否时空数据集异常", e);
            return false;
        }
    }

    @Override
    public Boolean canDelete(String datasetId) {
        // Unlike isSpatialTemporalDataset nothing is caught here: a blocked version or work layer
        // ends in the IllegalArgumentException thrown by the Assert calls in
        // allowDeleteFeatureClass, carrying its message, instead of a false result.
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetDTO.getType());
        switch (datasetType) {
            case FeatureDataset:
                return allowDeleteFeatureDataset(datasetDTO);
            case FeatureClass:
                return allowDeleteFeatureClass(datasetDTO);
        }
        // Tables, rasters and the other types carry no version records, so they may be deleted.
        return true;
    }

    @Override
    public void deleteStDataset(String datasetId) {
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetDTO.getType());
        switch (datasetType) {
            case FeatureDataset:
                // The guard returns true or throws, so a blocked class or dataset aborts the call
                // with the Assert message before anything is deleted.
                if (allowDeleteFeatureDataset(datasetDTO))
                    deleteStFeatureDataset(datasetId);
                break;
            case FeatureClass:
                if (allowDeleteFeatureClass(datasetDTO))
                    deleteStFeatureClass(datasetId);
                break;
            // These types can't hold version records; a type outside the listed cases matches no
            // branch and is left untouched.
            case Table:
            case RasterDataset:
            case MosaicDataset:
            case TableView:
                //非时空图层，直接删除
                geoDatabaseService.deleteDataset(datasetId);
                break;
        }
    }

    @Override
    public List<StFeatureDatasetDTO> getAllSpatialTemporalDataset(String dsKey) {
        List<StFeatureDatasetDTO> result = new ArrayList<>();
        // Rows come from selectByDsKey, yet they are grouped by their own dsKey below, so each
        // node's dsKey is taken from the rows themselves.
        List<LayerVersionKeyInfo> allLayers = layerVersionKeyInfoDao.selectByDsKey(dsKey);
        //先按照dsKey分组
        Map<String, List<LayerVersionKeyInfo>> dsKeyGroups = allLayers.stream().collect(Collectors.groupingBy(LayerVersionKeyInfo::getDsKey));
        for (String key : dsKeyGroups.keySet()) {
            //再按照datasetName分组
            Map<String, List<LayerVersionKeyInfo>> datasetGroup = dsKeyGroups.get(key).stream().collect(Collectors.groupingBy(f -> {
                VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(f.getVersionInfo(), VersionDatasetInfo.class);
                return versionDatasetInfo.getDatasetNameNow();
            }));
            for (String datasetName : datasetGroup.keySet()) {
                StFeatureDatasetDTO datasetDTO = new StFeatureDatasetDTO();

                datasetDTO.setName(datasetName);
                datasetDTO.setDsKey(key);
                //拼接FeatureDataSet的基本信息
                datasetDTO.setDatasetId(DatasetUtil.getDatasetId(key, DatasetTypeEnum.FeatureDataset, datasetName));
                datasetDTO.setSubsets(ListUtil.convertAll(datasetGroup.get(datasetName), this::convertToDto));
                result.add(datasetDTO);
            }
        }
        return result;
    }

    @Override
    public List<StFeatureClassDTO> getStFeatureClassList(String datasetIds) {
        List<LayerVersionKeyInfo> allLayers = new ArrayList<>();
        // A blank argument lists every key row; otherwise the comma-separated ids are matched as
        // nonce class ids, and a split that yields nothing leaves the list empty.
        if (StringUtil.isEmptyOrWhiteSpace(datasetIds)) {
            allLayers = layerVersionKeyInfoDao.selectAll();
        } else {
            //从datasetIds中解析出时空图层列表
            List<String> datasetIdList = StringUtil.split(datasetIds, ",", f -> f);
            if (datasetIdList.size() > 0) {
                allLayers = layerVersionKeyInfoDao.selectByFeatureClassIdList(datasetIdList);
            }
        }
        // All history rows are loaded once and filtered per layer in memory by a versionKey equal
        // to the key row id.
        List<VersionHistoryInfo> versionLayers = versionHistoryInfoDao.selectAll();
        List<StFeatureClassDTO> result = new ArrayList<>();
        for (LayerVersionKeyInfo layer : allLayers) {
            StFeatureClassDTO stLayer = convertToDto(layer);
            List<VersionHistoryInfo> historyInfos = ListUtil.findAll(versionLayers, f -> f.getVersionKey().equals(layer.getId()));
            List<StHistoryVersionLayerDTO> historyVersions = new ArrayList<>();
            for (VersionHistoryInfo info : historyInfos) {
                StHistoryVersionLayerDTO historyLayer = new StHistoryVersionLayerDTO();
                historyLayer.setDatasetId(info.getDatasetId());
                historyLayer.setVersionTime(info.getStartTime());
                // Each version layer here reports the spatial reference name stored on the key
                // row, while getVersionLayers reads it from the version layer's own dataset.
                historyLayer.setSpatial(stLayer.getSpatial());
                historyLayer.setId(info.getId());
                historyLayer.setName(info.getLayerName());
                historyLayer.setAliasName(info.getVersionAliasName());
                historyLayer.setDescription(info.getDescription());
                historyVersions.add(historyLayer);
            }
            stLayer.setHistoryVersions(historyVersions);
            result.add(stLayer);
        }
        return result;
    }

    @Override
    public List<StHistoryVersionFeatureDatasetDTO> getStVersions() {
        // Builds one entry per nonce feature dataset, listing each version name with the number of
        // its classes that have that version. History rows are grouped by versionKey, each group
        // is tied to its key row and from there to the dataset named by datasetNameNow, and groups
        // that land on the same dataset merge into one entry.
        List<StHistoryVersionFeatureDatasetDTO> result = new ArrayList<>();
        List<VersionHistoryInfo> versionLayers = versionHistoryInfoDao.selectAll();
        // With no history rows the empty list is returned before the key rows are queried.
        if (versionLayers.size() == 0) return result;

        // 查询所有的关联数据
        List<LayerVersionKeyInfo> allVersionKeyInfos = layerVersionKeyInfoDao.selectAll();
        // cacheDataset keeps each dataset detail after its first successful load; a failed load is
        // not stored, so it is tried again for the next key of the same dataset. countingMap
        // counts layers per dataset and version name.
        Map<String, FeatureDatasetDTO> cacheDataset = new HashMap<>(0);
        Map<String, Integer> countingMap = new HashMap<>(0);

        Map<Long, List<VersionHistoryInfo>> versionKeyGroups = versionLayers.stream().collect(Collectors.groupingBy(VersionHistoryInfo::getVersionKey));
        for (Long versionKey : versionKeyGroups.keySet()) {
            StHistoryVersionFeatureDatasetDTO item = new StHistoryVersionFeatureDatasetDTO();
            LayerVersionKeyInfo versionKeyInfo = ListUtil.find(allVersionKeyInfos, f -> versionKey.equals(f.getId()));
            // History rows whose key row is gone are skipped.
            if (versionKeyInfo == null) {
                continue;
            }

            VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(versionKeyInfo.getVersionInfo(), VersionDatasetInfo.class);
            String datasetId = DatasetUtil.getDatasetId(versionKeyInfo.getDsKey(), DatasetTypeEnum.FeatureDataset, versionDatasetInfo.getDatasetNameNow());
            item.setName(versionDatasetInfo.getDatasetNameNow());
            item.setDatasetId(datasetId);
            FeatureDatasetDTO dataset = null;
            try {
                // The cast expects the id to name a feature dataset; any exception is logged and,
                // with dataset left null, the group is skipped.
                dataset = cacheDataset.get(datasetId) == null ? (FeatureDatasetDTO) dataSourceService.getDatasetDetail(datasetId) : cacheDataset.get(datasetId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            if (dataset == null) {
                continue;
            }
            cacheDataset.put(datasetId, dataset);

            // layerCount is the total number of classes in the dataset, including any without
            // versions.
            item.setLayerCount(dataset.getSubsets().size());
            StHistoryVersionFeatureDatasetDTO targetDataset = ListUtil.find(result, f -> item.getDatasetId().equals(f.getDatasetId()));
            List<StHistoryVersionDTO> versions = new ArrayList<>();
            // When an entry for this dataset already exists, its versions list is taken by
            // reference, so the additions below land directly in that entry and item itself is
            // dropped at the end.
            if (targetDataset != null) {
                versions = targetDataset.getVersions();
            }

            // 历史版本
            for (VersionHistoryInfo layer : versionKeyGroups.get(versionKey)) {
                StHistoryVersionDTO stHistoryVersion = new StHistoryVersionDTO();
                stHistoryVersion.setVersionName(layer.getVersionName());
                stHistoryVersion.setVersionAliasName(layer.getVersionAliasName());
                stHistoryVersion.setDsKey(versionKeyInfo.getDsKey());

                // Example: dataset Base holds Roads and Rivers, each with version V1. The Roads
                // group adds V1 with count 1 under the key datasetId plus V1; the Rivers group
                // finds the Base entry and the key already present, so the count becomes 2 and the
                // V1 entry in the shared list is set to 2.
                if (!countingMap.containsKey(datasetId + stHistoryVersion.getVersionName())) {
                    countingMap.put(datasetId + stHistoryVersion.getVersionName(), 1);
                    stHistoryVersion.setLayerCount(1);
                    versions.add(stHistoryVersion);
                } else {
                    int count = countingMap.get(datasetId + stHistoryVersion.getVersionName()) + 1;
                    countingMap.put(datasetId + stHistoryVersion.getVersionName(), count);
                    StHistoryVersionDTO targetVersion = ListUtil.find(versions, f -> layer.getVersionName().equals(f.getVersionName()));
                    targetVersion.setLayerCount(count);
                }
            }
            if (targetDataset == null) {
                item.setVersions(versions);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Only feature datasets produce entries; other types return an empty list. A subset without a
     * version key record or without a history row for versionName is skipped. The spatial reference
     * is read from the version layer itself.
     */
    @Override
    public List<StHistoryVersionLayerDTO> getVersionLayers(String datasetId, String versionName) {
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        // Assert.notNull throws IllegalArgumentException with the message when the dataset detail
        // is missing.
        Assert.notNull(datasetDTO, "时空数据集打开失败！");
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetDTO.getType());
        List<StHistoryVersionLayerDTO> result = new ArrayList<>();
        if (datasetType == DatasetTypeEnum.FeatureDataset) {
            // Key rows of the same dsKey are matched to subsets by subset id, which is the nonce
            // class id stored at creation.
            List<LayerVersionKeyInfo> allVersionKeyInfos = layerVersionKeyInfoDao.selectByDsKey(datasetDTO.getDsKey());
            List<DatasetDTO> datasetList = ((FeatureDatasetDTO) datasetDTO).getSubsets();
            // History rows of this version name across all datasets; the versionKey match below
            // narrows them to the current class.
            List<VersionHistoryInfo> versionLayers = versionHistoryInfoDao.selectByVersionName(versionName);
            for (DatasetDTO dataset : datasetList) {
                LayerVersionKeyInfo versionKeyInfo = ListUtil.find(allVersionKeyInfos, f -> dataset.getId().equals(f.getDatasetId()));
                VersionHistoryInfo historyInfo = versionKeyInfo == null ? null : ListUtil.find(versionLayers, f -> versionKeyInfo.getId().equals(f.getVersionKey()));
                if (historyInfo == null) {
                    continue;
                }

                DatasetDTO historyDataset = dataSourceService.getDatasetDetail(historyInfo.getDatasetId());
                StHistoryVersionLayerDTO layerDto = new StHistoryVersionLayerDTO();
                layerDto.setDatasetId(historyDataset.getId());
                layerDto.setVersionTime(historyInfo.getStartTime());
                // The version layer is expected to be a feature class, since its spatial reference
                // is read through FeatureClassDTO.
                FeatureClassDTO featureClassDTO = (FeatureClassDTO) historyDataset;
                layerDto.setSpatial(featureClassDTO.getSpatialRef().getName());
                layerDto.setId(historyInfo.getId());
                layerDto.setName(historyDataset.getName());
                layerDto.setAliasName(historyDataset.getAliasName());
                layerDto.setDescription(historyInfo.getDescription());
                result.add(layerDto);
            }
        }
        return result;
    }

    @Override
    public List<UpdateRecordFeatureDatasetDTO> getUpdateRecords() {
        List<UpdateRecordFeatureDatasetDTO> result = new ArrayList<>();
        List<LayerUpdateInfo> allUpdateLayers = layerUpdateInfoDao.selectAll();
        List<UpdateCaseInfo> allUpdateRecords = updateCaseInfoDao.selectAll();
        // The date is parsed in the JVM's default time zone and compared with Date.equals, so only
        // a post time at exactly that midnight is dropped. If parsing fails, the error is logged
        // and the unfiltered list is used.
        try{
            //规则约定 postdatetime不赋值  默认等于9999-12-30
            Date errorDate = new SimpleDateFormat("yyyy-MM-dd").parse("9999-12-30");
            allUpdateLayers = ListUtil.findAll(allUpdateLayers, f -> !errorDate.equals(f.getPostDateTime()));
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        // Layer rows are grouped by database key and then by dataset name. Each dataset builds its
        // records from the whole dsKey group, and datasets left with no records are omitted.
        Map<String, List<LayerUpdateInfo>> dsKeyNameGroups = allUpdateLayers.stream().collect(Collectors.groupingBy(LayerUpdateInfo::getDatabaseKey));
        for (String dsKey : dsKeyNameGroups.keySet()) {
            //再按照datasetName分组
            Map<String, List<LayerUpdateInfo>> datasetNameGroups = dsKeyNameGroups.get(dsKey).stream().collect(Collectors.groupingBy(LayerUpdateInfo::getDatasetName));
            for (String datasetName : datasetNameGroups.keySet()) {
                UpdateRecordFeatureDatasetDTO dto = new UpdateRecordFeatureDatasetDTO();
                dto.setName(datasetName);
                String datasetId= DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureDataset, datasetName);
                dto.setDatasetId(datasetId);
                // The helper receives all rows of the dsKey, not just this dataset's. It keeps a
                // case under this dataset only when the first row of the case carries this
                // dataset's name, and then lists every row of that case in the key. For example,
                // case 7 with rows Base/Roads then Other/Lakes appears only under Base, with both
                // layers.
                dto.setUpdateRecords(getUpdateRecords(datasetName, allUpdateRecords, dsKeyNameGroups.get(dsKey)));
                if(dto.getUpdateRecords().size() > 0){
                    result.add(dto);
                }
            }
        }
        return result;
    }

    @Override
    public UpdateRecordDTO getUpdateRecordDetail(Long caseId) {
        UpdateCaseInfo caseInfo = updateCaseInfoDao.selectByPrimaryKey(caseId);
        // A missing case throws IllegalArgumentException. canCancel stays false here, because only
        // the listing helper marks a record cancellable.
        Assert.notNull(caseInfo, "更新记录不存在！");
        List<LayerUpdateInfo> updateLayers = layerUpdateInfoDao.selectByTaskID(caseId);
        return convertUpdateRecord(caseInfo, updateLayers);
    }

    @Override
    public Boolean checkHistoryVersionValid(String dsKey, String nonceLayerName, Date versionTime, String versionName) {
        // Returns true or throws a RuntimeException naming the conflict. The nonce layer must have
        // a key row, because its id is read at once.
        LayerVersionKeyInfo versionKeyInfo = layerVersionKeyInfoDao.selectByNonceLayer(dsKey, nonceLayerName);
        List<VersionHistoryInfo> versionLayers = versionHistoryInfoDao.selectByKeyInfoId(versionKeyInfo.getId());
        if (versionLayers.size() > 0) {
            for (VersionHistoryInfo historyInfo : versionLayers) {
                if (versionName.equals(historyInfo.getVersionName())) {
                    throw new RuntimeException(nonceLayerName + "已存在版本" + versionName);
                }
                // Date.equals compares to the millisecond, while the message shows only the day: a
                // new version at 10:00 on a day that already has one at 00:00 passes this check.
                if (versionTime.equals(historyInfo.getStartTime())) {
                    throw new RuntimeException(nonceLayerName + "已存在时间为" + new SimpleDateFormat("yyyy-MM-dd").format(versionTime) + "的版本");
                }
            }
        }
        return true;
    }

    @Override
    public void deleteHistoryVersion(Long id) {
        VersionHistoryInfo versionHistoryInfo = versionHistoryInfoDao.selectByPrimaryKey(id);
        // An unknown id does nothing.
        if (versionHistoryInfo != null) {
            LayerVersionKeyInfo keyInfo = layerVersionKeyInfoDao.selectByPrimaryKey(versionHistoryInfo.getVersionKey());
            // The key row supplies the current dataset name and the dsKey, which locate the
            // version's feature dataset.
            VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);
            geoDatabaseService.deleteDataset(versionHistoryInfo.getDatasetId());
            versionHistoryInfoDao.deleteByPrimaryKey(versionHistoryInfo.getId());
            // Version feature datasets are named after the current name, an underscore and the
            // version name: Base and V1 give Base_V1. It is removed only once its last class is
            // gone, so this must run after the dataset delete above.
            deleteEmptyFeatureDataset(versionDatasetInfo.getDatasetNameNow()+"_" + versionHistoryInfo.getVersionName(),keyInfo.getDsKey());
        }
    }

    @Override
    public String getUpdateTimeField() {
        UpdateGWFieldNameConstant.getUpdateField();
        return UpdateGWFieldNameConstant.FLD_NAME_GW_UPDATETIME;
    }

    @Override
    public List<StDataQueryResult> identifyQuery(StQueryFilterDTO queryFilterDTO) {
        // For each requested nonce class with a key row, the GUIDs of features meeting the query
        // geometry are gathered from the work class first and the nonce class second. Each GUID is
        // then read with all its rows from the layer that first supplied it, and returned as one
        // result holding that feature's updates, newest first. Ids without a key row are skipped.
        List<String> datasetIds;
        try {
            // A null id string makes split throw; this and any other parse error is logged and
            // rethrown as a RuntimeException with a parameter message.
            datasetIds = Arrays.stream(queryFilterDTO.getDatasetIds().split(",")).collect(Collectors.toList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("目录节点参数有误");
        }

        List<StDataQueryResult> results = new ArrayList<>();
        QueryFilterDTO queryFilter = new QueryFilterDTO();
        // One filter object is reused for both GUID queries; only its field list changes between
        // them, and the geometry stays.
        queryFilter.setGeometry(queryFilterDTO.getGeometry());

        for (String datasetId : datasetIds) {
            LayerVersionKeyInfo keyInfo = layerVersionKeyInfoDao.selectByFeatureClassId(datasetId);
            if(keyInfo == null){continue;}

            //查询增量层所有GUID
            String guidFld = keyInfo.getUniqueField().toUpperCase(Locale.ROOT);
            queryFilter.setFields(guidFld);
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
            // The work class id is the nonce class name plus the work suffix under the same dsKey,
            // matching the name createFeatureClass gives the work class.
            String workDatasetId = DatasetUtil.getDatasetId(nameInfo.getDsKey(), DatasetTypeEnum.FeatureClass, nameInfo.getName()+UpdateFieldConstant.ST_WORK_LAYER_SUFFIX);
            Map<String, String> guidMap = new HashMap<>(0);
            DataQueryResult workQueryResult = dataSourceService.queryData(workDatasetId, queryFilter);
            // The attribute map is keyed by the field name as returned, so that name, not guidFld,
            // is used to read values.
            ReturnField returnField = ListUtil.find(workQueryResult.getFields(), f -> f.getName().toUpperCase(Locale.ROOT).equals(guidFld));
            for (FeatureResult featureResult : workQueryResult.getData()) {
                // Null GUIDs are ignored, and a GUID already seen keeps its first layer, so a
                // feature present in the work class is read from the work class.
                if(featureResult.getAttributes().get(returnField.getName()) != null && !guidMap.containsKey(featureResult.getAttributes().get(returnField.getName()).toString())){
                    guidMap.put(featureResult.getAttributes().get(returnField.getName()).toString(), workDatasetId);
                }
            }
            //查询初值层所有GUID
            queryFilter.setFields(null);
            DataQueryResult nonceQueryResult = dataSourceService.queryData(datasetId, queryFilter);
            returnField = ListUtil.find(nonceQueryResult.getFields(), f -> f.getName().toUpperCase(Locale.ROOT).equals(guidFld));
            for (FeatureResult featureResult : nonceQueryResult.getData()) {
                if(featureResult.getAttributes().get(returnField.getName()) != null && !guidMap.containsKey(featureResult.getAttributes().get(returnField.getName()).toString())) {
                    guidMap.put(featureResult.getAttributes().get(returnField.getName()).toString(), datasetId);
                }
            }

            //查询所有满足条件的要素 先查增量 再查初值
            for (String guid : guidMap.keySet()) {
                // Single quotes in the GUID are doubled to keep the value inside the string
                // literal: a GUID a'b yields the condition value 'a''b'.
                String workCondition = guidFld + " = '"+guid.replace("'", "''")+"'";
                QueryFilterDTO filter = new QueryFilterDTO();
                filter.setCondition(workCondition);
                filter.setReturnGeometry(true);
                // This query has no geometry filter, so every row of that GUID in the layer is
                // returned, including rows outside the query geometry.
                DataQueryResult layerResult = dataSourceService.queryData(guidMap.get(guid), filter);
                if(layerResult != null && layerResult.getData() != null && layerResult.getData().size() > 0){
                    returnField = ListUtil.find(layerResult.getFields(), f->f.getName().toUpperCase(Locale.ROOT).equals(guidFld));
                    ReturnField dateField = ListUtil.find(layerResult.getFields(), f->f.getName().toUpperCase(Locale.ROOT).equals(UpdateFieldConstant.ST_FIELD_TIME));
                    StDataQueryResult stQueryResult = new StDataQueryResult();
                    // Results carry the nonce class identity even when the rows came from the work
                    // class, so callers see one layer per requested id.
                    stQueryResult.setId(nonceQueryResult.getId());
                    stQueryResult.setName(nonceQueryResult.getName());
                    stQueryResult.setAliasName(nonceQueryResult.getAliasName());
                    stQueryResult.setFields(layerResult.getFields());
                    List<StFeatureResult> data = toStFeatureResult(layerResult.getData(), returnField.getName(), dateField.getName());
                    stQueryResult.setData(data);
                    // Total counts the GUID groups after grouping, not the raw rows.
                    stQueryResult.setTotal((long)data.size());
                    results.add(stQueryResult);
                }
            }
        }
        return results;
    }

    private List<StFeatureResult> toStFeatureResult(List<FeatureResult> results, String guidFld, String dateFld){
        List<StFeatureResult> stFeatureResults = new ArrayList<>();
        if(results != null && results.size() != 0){
            // Rows are grouped by the string form of the GUID; rows without a GUID fall under the
            // empty key and are skipped below.
            Map<String, List<FeatureResult>> resultMap = results.stream().collect(Collectors.groupingBy(f -> f.getAttributes().get(guidFld) == null ? "":f.getAttributes().get(guidFld).toString()));
            for (Map.Entry<String, List<FeatureResult>> keyValue : resultMap.entrySet()) {
                if(keyValue.getKey().length() == 0){continue;}
                StFeatureResult featureResult = new StFeatureResult();
                featureResult.setGuid(keyValue.getKey());
                //转换为要素的更新属性信息、转换时间跨度，更新信息按照时间跨度排序
                featureResult.setUpdateInfos(keyValue.getValue().stream().map(f -> getFeatureUpdateInfo(f, dateFld)).collect(Collectors.toList()));
                // reversed() puts the latest time span first, so an update with a later time comes
                // before one with an earlier time.
                featureResult.getUpdateInfos().sort(Comparator.comparing(FeatureUpdateInfo::getTimeSpan).reversed());
                stFeatureResults.add(featureResult);
            }
            return stFeatureResults;
        }
        return stFeatureResults;
    }


    private Boolean allowDeleteFeatureClass(DatasetDTO datasetDTO) {
        // Returns true or throws IllegalArgumentException. A class referenced by a history row is
        // a version layer, and a class whose name is some key row's work layer in this dsKey is a
        // work layer. Nonce classes and plain classes pass, since deleteStFeatureClass removes the
        // work and version layers along with them.
        VersionHistoryInfo versionHistoryInfo = versionHistoryInfoDao.selectByFeatureClassId(datasetDTO.getId());
        Assert.isNull(versionHistoryInfo, "版本层不允许直接删除");
        LayerVersionKeyInfo keyVersionInfo = layerVersionKeyInfoDao.selectByWorkLayer(datasetDTO.getDsKey(), datasetDTO.getName());
        Assert.isNull(keyVersionInfo, "增量层不允许直接删除");
        return true;
    }

    private Boolean allowDeleteFeatureDataset(DatasetDTO datasetDTO) {
        FeatureDatasetDTO featureDatasetDTO = (FeatureDatasetDTO) datasetDTO;
        // A missing or empty dataset may be deleted.
        if (featureDatasetDTO == null || featureDatasetDTO.getSubsets() == null || featureDatasetDTO.getSubsets().size() == 0)
            return true;
        // A blocked subset surfaces as the exception from allowDeleteFeatureClass, which stops the
        // loop. So a work feature dataset can't be deleted directly, while a nonce one can.
        for (DatasetDTO subset : featureDatasetDTO.getSubsets()) {
            if (!allowDeleteFeatureClass(subset)) {
                return false;//只要存在一个不能删除的，全部都不能删除
            }
        }
        return true;
    }

    private StFeatureClassDTO convertToDto(LayerVersionKeyInfo versionKeyInfo) {
        StFeatureClassDTO stFeatureClassDTO = new StFeatureClassDTO();
        stFeatureClassDTO.setName(versionKeyInfo.getLayerName());
        stFeatureClassDTO.setVersionKey(versionKeyInfo.getId());
        stFeatureClassDTO.setDatasetId(versionKeyInfo.getDatasetId());
        stFeatureClassDTO.setWorkLayerName(versionKeyInfo.getWorkLayer());

        //获取增量层Id
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(versionKeyInfo.getDatasetId());
        String workLayerId = DatasetUtil.getDatasetId(nameInfo.getDsKey(), DatasetTypeEnum.FeatureClass, "public." + versionKeyInfo.getWorkLayer());
        stFeatureClassDTO.setWorkLayerDatasetId(workLayerId);

        stFeatureClassDTO.setUniqueField(versionKeyInfo.getUniqueField());
        stFeatureClassDTO.setTimestamp(versionKeyInfo.getTimestamp());
        // The JSON version info is parsed into the DTO so callers get the current and work dataset
        // names.
        VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(versionKeyInfo.getVersionInfo(), VersionDatasetInfo.class);
        stFeatureClassDTO.setVersionDatasetInfo(versionDatasetInfo);
        stFeatureClassDTO.setSpatial(versionKeyInfo.getSpatial());
        return stFeatureClassDTO;
    }


    /**
     * 新增初值图数据集
     *
     * @param createDTO
     */
    private void addNonceFeatureDataset(SpatialTemporalDatasetCreateDTO createDTO) {
        createFeatureDataset(createDTO, false);
    }

    /**
     * 新增增量数据集
     *
     * @param createDTO
     */
    private void addWorkFeatureDataset(SpatialTemporalDatasetCreateDTO createDTO) {
        // The caller's DTO is changed in place: name and alias keep the suffix after this call,
        // and both the existence check and the new dataset in createFeatureDataset use the
        // suffixed name.
        createDTO.setName(createDTO.getName() + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX);
        createDTO.setAliasName(createDTO.getAliasName() + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX);
        createFeatureDataset(createDTO, true);
    }

    public void createFeatureDataset(SpatialTemporalDatasetCreateDTO createDTO, Boolean isWorkLayer) {
        //创建目标gdb要素数据集
        String dsKey=createDTO.getDsKey();
        IFeatureWorkspace featureWorkspace=geoDatabaseService.openGeoWorkspace(dsKey);
        try{
            String newDatasetName = createDTO.getName();
            // The schema prefix applies only to the existence check and the created dataset; the
            // key rows store the bare DTO name.
            if (!StringUtil.isEmptyOrWhiteSpace(createDTO.getSchemaName())) {
                newDatasetName = createDTO.getSchemaName() + "." + createDTO.getName();
            }
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }

            //打开gdb模板
            String templateFile=createDTO.getTemplateFile();
            IFeatureWorkspace srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(templateFile);
            Assert.notNull(srcWorkspace, "模板数据打开失败！");
            try {
                //创建空间坐标系
                ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(createDTO.getSrid());
                IFeatureDataset featureDataset=featureWorkspace.createFeatureDataset(newDatasetName, spatialReferenceSystem);
                Assert.notNull(featureDataset, "要素数据集创建失败！");
                //设置别名
                if(StringUtil.isNotEmpty(createDTO.getAliasName()) && !createDTO.getAliasName().equals(createDTO.getName())){
                    featureDataset.alterAliasName(createDTO.getAliasName());
                }
                String datasetId=GeoDatasetUtil.getGeoDatasetId(dsKey, featureDataset);

                String dataPhase=createDTO.getDataPhase();
                // A data phase is saved for the dataset here and for each created class below, and
                // only when one is given.
                if(StringUtil.isNotEmpty(dataPhase)) {
                    dataSourceManager.saveDatasetDataPhase(datasetId, dataPhase);
                }

                //循环创建要素类
                List<IGeoDataset> srcDatasetList=srcWorkspace.getDatasets(new GeoDatasetType[]{GeoDatasetType.FeatureClass});
                for (IGeoDataset dataset : srcDatasetList) {
                    // Template classes without a mapping are skipped. The mapping's target name
                    // becomes the new class name, and the work pass appends the suffix inside
                    // createFeatureClass.
                    NameMapping nameMapping = ListUtil.find(createDTO.getFeatureClassNameList(), nm -> dataset.getName().equals(nm.getSrcName()));
                    if (nameMapping != null) {
                        // GUID field choices are keyed by target name, so one choice covers both
                        // the nonce and the work class of that layer.
                        LayerGuidFieldDTO guidField = ListUtil.find(createDTO.getLayerGuidFieldList(), gf -> nameMapping.getTargetName().equals(gf.getTargetName()));
                        // 未指定GUID字段时默认使用F_GUID
                        String guidFieldName = guidField == null ? UpdateFieldConstant.ST_FIELD_GUID : guidField.getGuidFieldName();
                        IFeatureClass featureClass = createFeatureClass((IFeatureClass) dataset, nameMapping.getTargetName(), featureDataset, isWorkLayer, guidFieldName);
                        String id = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);

                        if (StringUtil.isNotEmpty(dataPhase)) {
                            dataSourceManager.saveDatasetDataPhase(id, dataPhase);
                        }

                        // Only the nonce pass writes key rows. The work pass relies on the work
                        // layer name recorded here, which matches the class name
                        // createFeatureClass builds in that pass.
                        if (!isWorkLayer) {
                            //保存时空数据版本信息
                            LayerVersionKeyInfo versionKeyInfo = new LayerVersionKeyInfo();
                            versionKeyInfo.setDatasetId(id);
                            versionKeyInfo.setDsKey(dsKey);
                            versionKeyInfo.setLayerName(nameMapping.getTargetName());
                            versionKeyInfo.setWorkLayer(nameMapping.getTargetName() + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX);
                            versionKeyInfo.setUniqueField(guidFieldName);
                            // The spatial reference name comes from the created class, which took
                            // the dataset's reference built from the requested SRID.
                            versionKeyInfo.setSpatial(featureClass.getSpatialReferenceSystem().getName());
                            versionKeyInfo.setScale(null);

                            VersionDatasetInfo versionDatasetInfo = new VersionDatasetInfo();
                            // createDTO.getName() is still unsuffixed in the nonce pass, so
                            // datasetNameNow is the nonce dataset name and datasetNameWork is the
                            // work dataset name that addWorkFeatureDataset will create.
                            versionDatasetInfo.setDatasetNameNow(createDTO.getName());
                            versionDatasetInfo.setDatasetNameWork(createDTO.getName() + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX);
                            versionKeyInfo.setVersionInfo(JSONObject.toJSONString(versionDatasetInfo));
                            // The timestamp is the creation time of the key row.
                            versionKeyInfo.setTimestamp(new Date());
                            layerVersionKeyInfoDao.insert(versionKeyInfo);
                        }
                    }
                }
            } finally {
                srcWorkspace.close();
            }
        }finally {
            featureWorkspace.close();
        }
    }

    private IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, String name, IFeatureDataset targetFeatureDataset, Boolean isWorkLayer, String guidField) {
        if (isWorkLayer) {
            name = name + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX;
        }
        // Fields are cloned from the template, so the template class is not modified. The shape
        // field is renamed to the template's shape field name and given the target dataset's
        // spatial reference with XY coordinates, matching the shape field name passed to
        // createFeatureClass.
        String shapeFieldName = srcFeatClass.getShapeFieldName();

        Fields fields = new Fields();
        for (int i = 0; i < srcFeatClass.getFields().getFieldCount(); i++) {
            IField tempField = srcFeatClass.getFields().getField(i).clone();
            if (tempField.getFieldType() == FieldType.Shape) {
                tempField.setName(shapeFieldName);
                ((GeometryField) tempField).setSpatialReferenceSystem(targetFeatureDataset.getSpatialReferenceSystem());
                ((GeometryField) tempField).setCoordinateType(CoordinateType.XY);
            }
            // A field name that is already taken keeps its first occurrence.
            if (fields.findFieldIndex(tempField.getName()) < 0) {
                fields.addField(tempField);
            }
        }

        // Work classes get the nonce extension fields plus change type, modify time and a second
        // task id; both kinds also get f_frame and f_importtime.
        List<FieldDTO> exFields = isWorkLayer ? getWorkLayerExFields(guidField) : getNonceLayerExFields(guidField);
        exFields.add(FieldUtil.convertField(new Field("f_frame", "分幅名称", FieldType.String, 60)));
        exFields.add(FieldUtil.convertField(new Field("f_importtime", "入库时间", FieldType.DateTime)));

        exFields.forEach(field -> {
            IField originField = fields.findField(field.getName());
            // A template field that already has an extension name keeps its own type and length
            // and only takes the new alias: a template GUID string field of length 50 stays 50
            // instead of 200.
            if (originField != null) {
                originField.setAliasName(field.getAliasName());
            } else {
                fields.addField(FieldUtil.convertField(field));
            }
        });

        // The subtype field is carried over. A spatial index is built right after creation, and a
        // null result throws.
        IFeatureClass featureClass = targetFeatureDataset.createFeatureClass(name, fields, srcFeatClass.getFeatureType(), shapeFieldName, srcFeatClass.getSubTypeFieldName());
        if (featureClass != null) {
            featureClass.createSpatialIndex();
        } else {
            throw new RuntimeException("要素类创建失败");
        }
        return featureClass;
    }

    private List<FieldDTO> getWorkLayerExFields(String guidFld) {
        // The nonce list is built fresh on each call, so appending here does not affect nonce
        // classes.
        List<FieldDTO> result = getNonceLayerExFields(guidFld);
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE, UpdateFieldConstant.ST_FIELD_ALIAS_CHANGE_TYPE, FieldType.String, 200));
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_MODIFY_TIME, UpdateFieldConstant.ST_FIELD_ALIAS_MODIFY_TIME, FieldType.DateTime, null));
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_TASK_ID2, UpdateFieldConstant.ST_FIELD_ALIAS_TASK_ID2, FieldType.Long, null));
        return result;
    }

    private List<FieldDTO> getNonceLayerExFields(String guidFld) {
        List<FieldDTO> result = new ArrayList<>();
        // The GUID field takes the caller's chosen name, while its alias is the shared GUID alias;
        // the time field is the one identifyQuery reads as each update's time span.
        result.add(buildFieldDTO(guidFld, UpdateFieldConstant.ST_FIELD_ALIAS_GUID, FieldType.String, 200));
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_TASK_ID, UpdateFieldConstant.ST_FIELD_ALIAS_TASK_ID, FieldType.Long, null));
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_FRAME, UpdateFieldConstant.ST_FIELD_ALIAS_FRAME, FieldType.String, 200));
        result.add(buildFieldDTO(UpdateFieldConstant.ST_FIELD_TIME, UpdateFieldConstant.ST_FIELD_ALIAS_TIME, FieldType.DateTime, null));
        return result;
    }

    private FieldDTO buildFieldDTO(String name, String aliasName, FieldType fieldType, Integer length) {
        // Every extension field is nullable, with no default and no scale; length is null for
        // non-string types.
        FieldDTO field = new FieldDTO();
        field.setName(name);
        field.setAliasName(aliasName);
        field.setFieldType(fieldType.getValue());
        field.setLength(length);
        field.setScale(null);
        field.setNullable(true);
        field.setDefaultValue(null);
        return field;
    }

    private Boolean isStFeatureClass(DatasetDTO datasetDTO) {
        // A class counts as spatial-temporal when it is a nonce class (key row by class id), a
        // version layer (history row by class id) or a work layer (key row whose work layer name
        // equals the class name in the same dsKey); the first match returns true.
        LayerVersionKeyInfo keyVersionInfo = layerVersionKeyInfoDao.selectByFeatureClassId(datasetDTO.getId());
        if (keyVersionInfo != null) return true;

        VersionHistoryInfo versionHistoryInfo = versionHistoryInfoDao.selectByFeatureClassId(datasetDTO.getId());
        if (versionHistoryInfo != null) return true;

        // Work layers are found by name, not id, since key rows store only the work layer name.
        keyVersionInfo = layerVersionKeyInfoDao.selectByWorkLayer(datasetDTO.getDsKey(), datasetDTO.getName());
        if (keyVersionInfo != null) return true;

        return false;
    }

    private Boolean isStFeatureDataset(DatasetDTO datasetDTO) {
        FeatureDatasetDTO featureDatasetDTO = (FeatureDatasetDTO) datasetDTO;
        // A null or empty dataset does not count; one spatial-temporal subset is enough.
        if (featureDatasetDTO == null || featureDatasetDTO.getSubsets() == null || featureDatasetDTO.getSubsets().size() == 0)
            return false;
        for (DatasetDTO subset : featureDatasetDTO.getSubsets()) {
            if (isStFeatureClass(subset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The version key record is read first because every later step needs its names and id; a
     * class without one is not time-space and is deleted alone. Deletion order is: nonce layer, work
     * layer, version layers with their history rows, the key record, and then the update rows.
     */
    private void deleteStFeatureClass(String datasetId) {
        //1.初值层删除
        LayerVersionKeyInfo keyInfo = layerVersionKeyInfoDao.selectByFeatureClassId(datasetId);
        if (keyInfo == null) {
            //非时空图层，直接删除
            geoDatabaseService.deleteDataset(datasetId);
            return;
        }
        // The version info is read before anything is deleted, because its dataset names locate
        // the feature datasets to remove once they are empty.
        VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);
        geoDatabaseService.deleteDataset(datasetId);
        //初值层删除后数据集为空时，删除要素数据集
        deleteEmptyFeatureDataset(versionDatasetInfo.getDatasetNameNow(),keyInfo.getDsKey());
        //2.增量层删除
        String workLayerId = DatasetUtil.getDatasetId(keyInfo.getDsKey(), DatasetTypeEnum.FeatureClass, keyInfo.getWorkLayer());
        geoDatabaseService.deleteDataset(workLayerId);
        deleteEmptyFeatureDataset(versionDatasetInfo.getDatasetNameWork(),keyInfo.getDsKey());
        //3.版本层循环删除 版本表VersionHistory删除
        List<VersionHistoryInfo> historyInfos = versionHistoryInfoDao.selectByKeyInfoId(keyInfo.getId());
        // Each version layer, its history row and, once emptied, its feature dataset named current
        // name, underscore, version name are removed in turn.
        if (historyInfos != null) {
            for (VersionHistoryInfo historyInfo : historyInfos) {
                geoDatabaseService.deleteDataset(historyInfo.getDatasetId());
                versionHistoryInfoDao.deleteByPrimaryKey(historyInfo.getId());
                deleteEmptyFeatureDataset(versionDatasetInfo.getDatasetNameNow() + "_" + historyInfo.getVersionName(),keyInfo.getDsKey());
            }
        }
        //4.删除关联表
        layerVersionKeyInfoDao.deleteByPrimaryKey(keyInfo.getId());

        //5.删除关联的更新表
        layerUpdateInfoDao.deleteByFeatureClassId(datasetId);
    }

    private void deleteEmptyFeatureDataset(String datasetName, String dsKey) {
        // Only a dataset that is found and has zero subsets is deleted; one that still holds
        // classes is left, so calling this after each class deletion removes a dataset once its
        // last class goes.
        String datasetId = DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureDataset, datasetName);
        FeatureDatasetDTO featureDatasetDTO = (FeatureDatasetDTO)dataSourceService.getDatasetDetail(datasetId);
        if(featureDatasetDTO != null && featureDatasetDTO.getSubsets().size() == 0){
            geoDatabaseService.deleteDataset(datasetId);
        }
    }

    /**
     * The update records are collected before any class is deleted, because deleteStFeatureClass
     * removes the layer update rows by feature class id. After that the case ids could no longer
     * be found. A subset without a version key record is a plain class and is deleted as it is. A
     * case is deleted only when no layer row of another dataset still refers to it. The feature
     * dataset itself goes away through deleteEmptyFeatureDataset once its last class is deleted.
     */
    private void deleteStFeatureDataset(String datasetId) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        List<LayerUpdateInfo> layerUpdateInfos = layerUpdateInfoDao.selectByDbKeyAndDatasetName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        List<Long> taskIds = ListUtil.convertAll(layerUpdateInfos, LayerUpdateInfo::getCaseId);

        FeatureDatasetDTO featureDatasetDTO = (FeatureDatasetDTO)dataSourceService.getDatasetDetail(datasetId);
        for (DatasetDTO dataset : featureDatasetDTO.getSubsets()) {
            //删除时空图层
            this.deleteStFeatureClass(dataset.getId());
        }

        //删除更新记录
        for (Long id : taskIds) {
            // This is checked after the class deletions, so a case is kept while layer rows of
            // other datasets still name it.
            if (layerUpdateInfoDao.selectByTaskID(id).isEmpty()) {
                updateCaseInfoDao.deleteByPrimaryKey(id);
            }
        }
        deleteEmptyFeatureDataset(datasetNameInfo.getName(), datasetNameInfo.getDsKey());
    }

    private List<UpdateRecordDTO> getUpdateRecords(String datasetName, List<UpdateCaseInfo> allCaseInfos, List<LayerUpdateInfo> datasetGroup) {
        List<UpdateRecordDTO> result = new LinkedList<>();
        //再按照caseId分组
        Map<Long, List<LayerUpdateInfo>> taskGroups = datasetGroup.stream().collect(Collectors.groupingBy(LayerUpdateInfo::getCaseId));
        for (Long caseId : taskGroups.keySet()) {
            if(datasetName.equals(taskGroups.get(caseId).get(0).getDatasetName())){
                // The case row is looked up in the preloaded list rather than queried per case.
                UpdateCaseInfo updateCaseInfo = ListUtil.find(allCaseInfos, f -> f.getId().equals(caseId));
                result.add(convertUpdateRecord(updateCaseInfo, taskGroups.get(caseId)));
            }
        }
        if (result.size() > 0) {
            // Sorted newest build time first, and the later case first on the same time.
            result.sort(Comparator.comparing(UpdateRecordDTO::getTime, Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(UpdateRecordDTO::getCaseId, Comparator.reverseOrder()));
            // Only the first record after sorting, the newest case, is cancellable;
            // convertUpdateRecord leaves every other record false.
            result.get(0).setCanCancel(true);//最后一条可以取消
        }
        return result;
    }

    private UpdateRecordDTO convertUpdateRecord(UpdateCaseInfo updateCaseInfo, List<LayerUpdateInfo> updateLayers) {
        // Copies the case fields and one entry per given layer row, in list order, with canCancel
        // false; callers decide whether to mark the record cancellable.
        UpdateRecordDTO record = new UpdateRecordDTO();
        record.setCaseId(updateCaseInfo.getId());
        record.setCanCancel(false);
        record.setName(updateCaseInfo.getName());
        record.setDescription(updateCaseInfo.getDescription());
        record.setCreatePerson(updateCaseInfo.getBuildPerson());
        record.setResPerson(updateCaseInfo.getOperator());
        record.setTime(updateCaseInfo.getBuildTime());
        List<UpdateRecordLayerDTO> layers = new ArrayList<>();
        for (LayerUpdateInfo layer : updateLayers) {
            UpdateRecordLayerDTO item = new UpdateRecordLayerDTO();
            item.setLayerName(layer.getLayerName());
            item.setPostDateTime(layer.getPostDateTime());
            item.setPreDateTime(layer.getPreDateTime());
            layers.add(item);
        }
        record.setLayers(layers);
        return record;
    }


    private FeatureUpdateInfo getFeatureUpdateInfo(FeatureResult featureResult,String dateFld){
        FeatureUpdateInfo updateInfo =new FeatureUpdateInfo();
        updateInfo.setObjectId(featureResult.getObjectId());
        updateInfo.setGeometry(featureResult.getGeometry());
        updateInfo.setAttributes(featureResult.getAttributes());
        // The time attribute must hold a Date or null, since it is cast directly; its value is
        // what toStFeatureResult sorts by.
        updateInfo.setTimeSpan((Date) featureResult.getAttributes().get(dateFld));
        return updateInfo;
    }
}
