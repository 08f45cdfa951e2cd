/*
 * Removes versioned datasets and their bookkeeping records, using data access objects and services
 * looked up from the Spring context. delete is the entry point. For a dataset that has a version
 * key record, deleteNonceLayer drops the listed version layers, the work layer and the dataset
 * itself, and removes feature datasets left empty. It then clears the key record and its history
 * and update records through deleteKeyInfo and deleteUpdateInfoByLayerId. A dataset found in the
 * version history goes through deleteVersionLayer, and physical deletions pass through
 * deleteDataset, which turns failures into false.
 */
package com.garralin.webstore.update.util;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;
import com.garralin.webstore.datamodel.dto.spatialtemporal.VersionDatasetInfo;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionDeleteHelper {

    private static final Logger log = LoggerFactory.getLogger(VersionDeleteHelper.class);

    /**
     * Looked up once, when the class is first initialized, and shared by every call.
     */
    private static final LayerVersionKeyInfoDao versionKeyInfoDao = SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);
    private static final LayerUpdateInfoDao layerUpdateInfoDao = SpringContextUtil.getBean(LayerUpdateInfoDao.class);
    private static final VersionHistoryInfoDao versionHistoryInfoDao = SpringContextUtil.getBean(VersionHistoryInfoDao.class);
    private static final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    private static final DataSourceService dataSourceService = SpringContextUtil.getBean(DataSourceService.class);
    private static final UpdateCaseInfoDao updateCaseInfoDao = SpringContextUtil.getBean(UpdateCaseInfoDao.class);

    /**
     * Deletes the current layer first, which also removes its versions and work layer, and then
     * any history record for the dataset. Returns true when the dataset is not found. Any
     * exception is printed and gives false, as does a version layer that is not deleted, and
     * steps already done are not undone.
     */
    public static Boolean delete(String datasetId){
        try {
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
            if (datasetDTO != null) {
                //判断数据集是否是现势
                LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByFeatureClassId(datasetId);
                // This path throws on any failed physical deletion, and the catch below turns that
                // into false.
                if (keyInfo != null) {//如果是现势，删除关联的所有数据以及物理表
                    deleteNonceLayer(datasetId);
                }
                //判断数据集是否在历史表中存在
                VersionHistoryInfo historyInfo = versionHistoryInfoDao.selectByFeatureClassId(datasetId);
                if(historyInfo != null){//如果存在，删除历史表信息 以及 物理表
                    // Drops the history row and the physical table; a false result returns here,
                    // before the work-layer check.
                    if (!deleteVersionLayer(historyInfo,true)) {
                        return false;
                    }
                }
                //获取作业图层对应的数据集
                List<LayerVersionKeyInfo> workKeyInfos = versionKeyInfoDao.selectByWorkLayerName(datasetDTO.getName());
                // Looks for a version key whose work layer has this dataset's name and whose own
                // dataset is in the same data source. Finding one makes the result false, so a
                // dataset still serving as a work layer is reported as not deleted.
                LayerVersionKeyInfo workKeyInfo = ListUtil.find(workKeyInfos, info -> DatasetUtil.getDatasetNameInfo(info.getDatasetId()).getDsKey().equals(datasetDTO.getDsKey()));
                return workKeyInfo == null;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除版本键值表相关信息
     */
    public static void deleteKeyInfo(LayerVersionKeyInfo keyInfo){

        // Only records are removed here, not physical tables. History rows go first, then the
        // update records and cases of the key's dataset, and the key row last.
        List<VersionHistoryInfo> tempVersions = versionHistoryInfoDao.selectByKeyInfoId(keyInfo.getId());
        if (tempVersions != null && tempVersions.size() != 0) {
            tempVersions.forEach(v -> {
                versionHistoryInfoDao.deleteByPrimaryKey(v.getId());
            });
        }
        //删除图层更新记录
        deleteUpdateInfoByLayerId(keyInfo.getDatasetId());
        //删除当前的键值表
        versionKeyInfoDao.deleteByPrimaryKey(keyInfo.getId());
    }

    /**
     * 根据要素对象id删除更新信息
     *
     * @param datasetId 要素图层（数据集）ID
     */
    public static void deleteUpdateInfoByLayerId(String datasetId) {
        List<LayerUpdateInfo> lstRegionInfo = layerUpdateInfoDao.selectByFeatureClassId(datasetId);
        if (lstRegionInfo == null || lstRegionInfo.size() == 0) {
            return;
        }

        // This layer's rows are deleted before the cases are checked, so selectByTaskID only sees
        // rows of other layers. E.g. a case shared with another layer stays, while a case used
        // only by this layer is deleted.
        for (LayerUpdateInfo regionInfo : lstRegionInfo) {
            layerUpdateInfoDao.deleteByPrimaryKey( regionInfo.getId());
        }

        //作业任务主键列表
        Map< Long, List<LayerUpdateInfo>> infosByCaseId =lstRegionInfo.stream().collect(Collectors.groupingBy(LayerUpdateInfo::getCaseId));

        for (Long caseId : infosByCaseId.keySet()) {

            //判断是否有其他图层使用
            List<LayerUpdateInfo> tempLayerUpdateInfo = layerUpdateInfoDao.selectByTaskID(caseId);
            if (tempLayerUpdateInfo != null && tempLayerUpdateInfo.size() != 0) {
                continue;
            }
            //删除作业任务
            updateCaseInfoDao.deleteByPrimaryKey(caseId);
        }
    }

    public static Boolean deleteVersionLayer(VersionHistoryInfo info,Boolean dropPhyData){
        boolean deleted = false;
        try{
            //删除版本历史表记录
            deleted = versionHistoryInfoDao.deleteByPrimaryKey(info.getId()) > 0;
            if(dropPhyData){
                //删除版本表
                DatasetDTO dsInfo = dataSourceService.getDatasetDetail(info.getDatasetId());
                if(dsInfo != null){
                    deleted = deleteDataset(dsInfo);
                    //判断当前版本图层所在的数据集是否还存在图层，没有的话一起删除
                    LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByPrimaryKey(info.getVersionKey());
                    if(keyInfo != null){
                        VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);
                        deleteEmptyVersionDataset(String.format("%s_%s",versionDatasetInfo.getDatasetNameNow(),info.getVersionName()),dsInfo.getDataSource());
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            deleted = false;
        }
        return deleted;

    }

    public static void deleteNonceLayer(String datasetId) {
        // The data source key taken from the id locates the data source for the empty-dataset
        // checks and is used to build the work layer's id.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        //根据空间数据集ID获取键值表信息
        LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByFeatureClassId(datasetId);
        if (keyInfo == null) {
            return;
        }
        //如果是删除现势图层，那么需要删除该图层下所有的版本 以及 现势 和 作业图层
        VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);

        DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(datasetNameInfo.getDsKey());

        //删除版本物理表数据
        List<VersionHistoryInfo> versions = versionHistoryInfoDao.selectByKeyInfoId(keyInfo.getId());
        if (versions != null) {
            // Versions are removed one by one, and the first failure throws, leaving earlier
            // versions already gone. The empty-dataset check repeats the one in
            // deleteVersionLayer, so it also runs when that call did not reach its own check.
            for (VersionHistoryInfo version : versions) {
                if (!deleteVersionLayer(version, true)) {
                    throw new RuntimeException(String.format("删除版本层%s的时候失败！", version.getLayerName()));
                }
                deleteEmptyVersionDataset(String.format("%s_%s", versionDatasetInfo.getDatasetNameNow(), version.getVersionName()), dataSourceDTO);
            }
        }

        //删除工作库物理表数据
        String workLayerId = DatasetUtil.getDatasetId(datasetNameInfo.getDsKey(), DatasetTypeEnum.FeatureClass, keyInfo.getWorkLayer());
        DatasetDTO workDataset = dataSourceService.getDatasetDetail(workLayerId);
        if (workDataset != null) {
            if (!deleteDataset(workDataset))
                throw new RuntimeException(String.format("删除工作层%s的时候失败！", keyInfo.getWorkLayer()));
            deleteEmptyVersionDataset(String.format("%s%s", versionDatasetInfo.getDatasetNameNow(), UpdateFieldConstant.ST_WORK_LAYER_SUFFIX), dataSourceDTO);
        }
        //删除空间数据集
        DatasetDTO dsInfo = dataSourceService.getDatasetDetail(keyInfo.getDatasetId());
        if (dsInfo != null) {
            if (!deleteDataset(dsInfo))
                throw new RuntimeException(String.format("删除现势%s的时候失败！", keyInfo.getLayerName()));
            deleteEmptyVersionDataset(versionDatasetInfo.getDatasetNameNow(), dataSourceDTO);
        }
        deleteKeyInfo(keyInfo);
    }

    private static void deleteEmptyVersionDataset(String datasetName, DataSourceDTO dataSourceDTO) {
        //判断当前要素数据集是否存在，如果存在且下面没有任何数据集或者要素，则删除当前要素数据集
        FeatureDatasetDTO datasetDTO = (FeatureDatasetDTO)geoDatabaseService.getDatasetDetail(dataSourceDTO, DatasetTypeEnum.FeatureDataset,datasetName);
        // A missing feature dataset, or one that still holds subsets, is kept. Exceptions from
        // these service calls reach the caller, unlike in deleteDataset.
        if (datasetDTO == null)
            return;
        List<DatasetDTO> subsets = datasetDTO.getSubsets();
        if (subsets != null && subsets.size() != 0) {
            return;
        }
        geoDatabaseService.deleteDataset(datasetDTO.getId());
    }

    private static Boolean deleteDataset(DatasetDTO dsInfo) {
        try {
            // Exceptions are logged and turned into false, so callers can choose to throw or to
            // report failure.
            geoDatabaseService.deleteDataset(dsInfo.getId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }
}
