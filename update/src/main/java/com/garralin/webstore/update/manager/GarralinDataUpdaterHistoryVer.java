/*
 * Builds a dated history-version layer for each configured layer in the target geodatabase. run
 * opens the workspace from dbKey and hands each layer to registerHistoryVersion. That method looks
 * up the layer's version key and picks as the data source the nearest existing version at or after
 * the requested time. It then creates or reuses the target feature class with the source schema
 * and passes the chosen source to a LayerUpdaterHistoryVer. The workspace field is shared by every
 * helper and is usable only between its opening and closing in run.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.manager.listener.IProgressMessageCallBack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarralinDataUpdaterHistoryVer extends DataUpdater {
    private static final Logger log = LoggerFactory.getLogger(GarralinDataUpdaterHistoryVer.class);
    /**
     * 定义历史图层生成进度消息
     */
    public IProgressMessageCallBack createVersionDatasetFinished;

    private IFeatureWorkspace workspace;

    protected void invokeCreateVersionDatasetFinished(String sMessage) {
        if (createVersionDatasetFinished != null) {
            createVersionDatasetFinished.callBack(sMessage);
        }
    }

    @Override
    public void setTargetDbKey(String dbKey) {
        super.setTargetDbKey(dbKey);
    }

    /**
     * 运行数据更新
     */
    @Override
    public boolean run() {
        // A failed open throws before the try block, so nothing is closed and logRecords is left
        // untouched.
        DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dbKey);
        workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        if (workspace == null) {
            throw new RuntimeException("无法打开工作空间");
        }

        logRecords.clear();
        String versionLayerName = ""; // 数据集版本图层名称
        invokeProgressCountChanged(layers.size());
        int count = 0;
        try {
            for (SpatioTemporalDatasetInfo stDataInfo : layers) {
                // count is post-incremented, so position is reported as the zero-based index
                // before the work and registerHistoryVersion receives the one-based value, which
                // it reports when done. With three layers the positions are 0,1 then 1,2 then 2,3,
                // and finally 3.
                invokeProgressPositionChanged(count++);
                invokeLayerUpdateChanged(stDataInfo);
                versionLayerName = stDataInfo.getTargetLayerName();
                invokeProgressMessageChanged(String.format("开始创建图层[%s]…", versionLayerName));
                registerHistoryVersion(stDataInfo, versionLayerName, count);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            invokeProgressMessageChanged(ex.getMessage());
            return false;
        } finally {
            // Closing in finally releases the workspace on both the success path and the failure
            // path.
            if (workspace != null) {
                workspace.close();
            }
        }
        invokeProgressPositionChanged(layers.size());
        return true;
    }

    /**
     * 开始登记历史版本
     */
    private void registerHistoryVersion(SpatioTemporalDatasetInfo stDataInfo, String versionLayerName, Integer idx) {
        String sMessage = "";
        ISpatialReferenceSystem spatialRef = null;
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd");
        //
        LayerUpdateLogRecord logRecord = new LayerUpdateLogRecord();
        logRecord.setSrcLayerName(stDataInfo.getSourceLayerName());
        logRecord.setTarLayerName(stDataInfo.getTargetLayerName());
        //
        String targetDatasetName = stDataInfo.getTargetDatasetName();
        // Every exit from this try, including the early returns, passes through the finally block,
        // so each layer's record always gets its message and is published.
        try {

            // 构建版本数据集信息
            SpatioTemporalDatasetInfo versionDatasetInfo = new SpatioTemporalDatasetInfo();
            versionDatasetInfo.setTime(stDataInfo.getTime());
            versionDatasetInfo.setTargetDatasetName(targetDatasetName);
            versionDatasetInfo.setTargetLayerName(stDataInfo.getTargetLayerName());
            IFeatureClass srcFc = (IFeatureClass) stDataInfo.getDatasetObj();
            Date versionTime = stDataInfo.getTime();
            // 第一步：查询图层上一次更新的时间
            LayerVersionKeyInfo versionKeyInfo = versionKeyInfoDao.selectByNonceLayer(dbKey, stDataInfo.getSourceLayerName());
            if (versionKeyInfo == null) {
                sMessage = String.format("图层[%s]创建异常。原因：未查询到时空数据集！", versionLayerName);
                logRecord.setSuccess(false);
                return;
            }

            // 第二步：查询比指定时间靠近的历史数据
            Date nearVersionTime = versionKeyInfo.getTimestamp();
            // With no version at or after the requested time, the current source layer supplies
            // the data and the key's timestamp is the reference time; otherwise that version's
            // layer is opened from the workspace and its start time becomes the reference.
            VersionHistoryInfo nearVersion = getNearestVersion(versionKeyInfo, versionTime);
            if (nearVersion == null) {
                nearVersionTime = versionKeyInfo.getTimestamp();
                versionDatasetInfo.setSourceLayerName(stDataInfo.getSourceLayerName());
                versionDatasetInfo.setDatasetObj(srcFc);
            } else {
                // A version that starts exactly at the requested time already exists, so the layer
                // counts as successful and nothing is created.
                if (nearVersion.getStartTime().equals(versionTime)) {
                    sMessage = String.format("图层[%s]已存在时相[%s]的版本，不再创建。", stDataInfo.getSourceLayerName(), formatDay.format(versionTime));
                    logRecord.setSuccess(true);
                    return;
                } else {
                    nearVersionTime = nearVersion.getStartTime();
                    IFeatureClass nearVersionFc = workspace.openFeatureClass(nearVersion.getLayerName());
                    versionDatasetInfo.setSourceLayerName(nearVersion.getLayerName());
                    versionDatasetInfo.setDatasetObj(nearVersionFc);
                }
            }
            // 第三步：依据最新数据创建一个历史图层
            IFeatureClass versionFc = createVersion(srcFc, targetDatasetName, versionLayerName, spatialRef);
            if (versionFc == null) {
                sMessage = String.format("图层[%s]创建失败。", versionLayerName);
                logRecord.setSuccess(false);
                return;
            }

            invokeCreateVersionDatasetFinished(versionLayerName);
            // 设置更新器参数
            LayerUpdaterHistoryVer updater = new LayerUpdaterHistoryVer();
            // The inner updater's messages are routed through this updater's own progress
            // listener.
            updater.progressMessageChanged = super::invokeProgressMessageChanged;
            updater.versionKeyInfo = versionKeyInfo;
            updater.nearestVersionTime = nearVersionTime;
            updater.setGwWorkspace(dbKey);
            updater.update(versionDatasetInfo, logRecord);
            // The outcome is read back from logRecord after update, and on failure its log text
            // becomes the reported message.
            if (logRecord.getSuccess()) {
                sMessage = String.format("图层[%s]创建完成。", versionLayerName);
            } else {
                sMessage = logRecord.getLogInfo();
            }
        } catch (Exception ex) {
            // Any exception, including a failed dataset creation, marks only this layer as failed
            // and uses the exception message.
            ex.printStackTrace();
            sMessage = String.format("图层[%s]创建异常。原因：%s", versionLayerName, ex.getMessage());
            logRecord.setSuccess(false);
        } finally {
            logRecord.setLogInfo(sMessage);
            logRecords.add(logRecord);
            invokeProgressMessageChanged(sMessage);
            invokeProgressPositionChanged(idx);
            invokeLayerUpdateFinished(stDataInfo, logRecord);

        }

    }

    /**
     * 创建图层版本
     */
    private IFeatureClass createVersion(IFeatureClass srcFc, String targetDatasetName, String targetFcName, ISpatialReferenceSystem spatialRef) {
        IFeatureDataset tarFeatureDataset = null;
        //打开或创建数据集
        String sMessage = "";
        // A null spatial reference falls back to the source layer's, which is also used if the
        // dataset has to be created.
        if (spatialRef == null) {
            spatialRef = srcFc.getSpatialReferenceSystem();
        }
        tarFeatureDataset = createFeatureDataset(targetDatasetName, spatialRef);
        IFeatureClass targetFc = null;

        //判断图层是否存在
        if (workspace.datasetExist(targetFcName)) {
            sMessage = String.format("图层[%s]已经存在。", targetFcName);
            targetFc = workspace.openFeatureClass(targetFcName);

        } else {
            // 按源图层结构创建新图层并建立空间索引
            targetFc = tarFeatureDataset.createFeatureClass(targetFcName, srcFc.getFields(), srcFc.getFeatureType(), srcFc.getShapeFieldName(), srcFc.getSubTypeFieldName());
            if (null != targetFc) {
                sMessage = String.format("创建图层[%s]成功。", targetFcName);
                targetFc.createSpatialIndex();
            } else {
                sMessage = String.format("创建图层[%s]失败。", targetFcName);
            }
        }
        invokeProgressMessageChanged(sMessage);
        return targetFc;
    }

    private IFeatureDataset createFeatureDataset(String featureDataSetName, ISpatialReferenceSystem spatialRef) {
        // Opens the feature dataset by name and creates it only when it is missing; a failed
        // creation throws, and the per-layer catch turns that into a failed record.
        IFeatureDataset featureDataset = workspace.openFeatureDataset(featureDataSetName);
        if (featureDataset == null) {
            featureDataset = workspace.createFeatureDataset(featureDataSetName, spatialRef);
            if (featureDataset == null) {
                throw new RuntimeException("创建要素集失败");
            }
        }
        return featureDataset;
    }

    /**
     * Picks the version whose start time is at or after versionTime and earliest among those,
     * starting from a far-future sentinel bound. For start times A < B < C with versionTime
     * between A and B, A is skipped and B wins over C. Ties keep the first in list order. Null is
     * returned when no versions exist, none qualify, or an exception occurs.
     */
    private VersionHistoryInfo getNearestVersion(LayerVersionKeyInfo versionKeyInfo, Date versionTime) {
        VersionHistoryInfo version = null;
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd");

        try {
            // 找到比指定的时相靠近最近的一个时相
            Date nearVersionTime = formatDay.parse("9999-12-30");

            List<VersionHistoryInfo> versions = versionHistoryInfoDao.selectByKeyInfoId(versionKeyInfo.getId());
            if (versions == null || versions.size() == 0) {
                return version;
            }

            for (int i = 0; i < versions.size(); i++) {
                boolean isAfter = versions.get(i).getStartTime().after(versionTime) || versions.get(i).getStartTime().equals(versionTime);
                if (isAfter && versions.get(i).getStartTime().before(nearVersionTime)) {
                    version = versions.get(i);
                    nearVersionTime = versions.get(i).getStartTime();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return version;
    }


}
