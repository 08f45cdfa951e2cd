/*
 * Applies incremental updates from a batch of source layers to their target layers, grouping
 * together every source that shares a target layer id. For each group, one update-info entry is
 * created from the first member, each member is pushed through its own LayerUpdater, and the
 * successful per-layer log records are merged into one summary record. Progress, message and layer
 * events are raised through the inherited invoke methods as the work moves along. The update-info
 * entry gets its post time only when the summary shows success. setTargetDbKey must run before
 * run, since it fills the field names and change-type value map that every LayerUpdater receives.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.webstore.datamodel.constant.STDataChangeTypeEnum;
import com.garralin.webstore.datamodel.constant.UpdateGWFieldNameConstant;
import com.garralin.webstore.datamodel.constant.UpdateTypeValueConstant;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GarralinDataUpdater extends DataUpdater {
    protected String fldChangeType;
    protected String fldUpdateTime;
    /**
     * Maps each change type to the value written in the change-type field; it is built in
     * setTargetDbKey and handed to every LayerUpdater.
     */
    protected Map<STDataChangeTypeEnum, String> dicUpdateValue;

    @Override
    public void setTargetDbKey(String dbKey) {
        super.setTargetDbKey(dbKey);

        // These two calls are made only for their effect; their results are discarded, and the
        // static field values are read after them.
        UpdateGWFieldNameConstant.getUpdateField();
        UpdateTypeValueConstant.getUpdateTypeValue();
        fldChangeType = UpdateGWFieldNameConstant.FLD_NAME_GW_UpdateType;
        fldUpdateTime = UpdateGWFieldNameConstant.FLD_NAME_GW_UPDATETIME;
        // Holds five entries, one for each change type put below; the initial capacity of 0 just
        // lets the map grow as they are added.
        dicUpdateValue = new HashMap<>(0);
        dicUpdateValue.put(STDataChangeTypeEnum.Add, UpdateTypeValueConstant.FLD_NAME_ADD);
        dicUpdateValue.put(STDataChangeTypeEnum.Delete, UpdateTypeValueConstant.FLD_NAME_DELETE);
        dicUpdateValue.put(STDataChangeTypeEnum.AllChange, UpdateTypeValueConstant.FLD_NAME_ALLMODIFY);
        dicUpdateValue.put(STDataChangeTypeEnum.ShapeChange, UpdateTypeValueConstant.FLD_NAME_GRAPHMODIFY);
        dicUpdateValue.put(STDataChangeTypeEnum.PropertyChange, UpdateTypeValueConstant.FLD_NAME_PROPMODIFY);
    }

    @Override
    public boolean run(){
        // The count is the number of source layers, not groups, matching the one position step
        // taken per layer below.
        this.invokeProgressCountChanged(layers.size());
        int count = 0;
        successfulResultObjects = new ArrayList<>();

        // Grouping by target layer id lets several sources feed one target; group order follows
        // the key set, which groupingBy does not tie to input order.
        Map<String, List<SpatioTemporalDatasetInfo>> layerGroup = layers.stream().collect(Collectors.groupingBy(SpatioTemporalDatasetInfo::getTargetLayerId));
        for(String layerId : layerGroup.keySet()){
            List<SpatioTemporalDatasetInfo> layerList = layerGroup.get(layerId);
            // Only the first member of a group supplies the data for the update-info entry shared
            // by the whole group.
            LayerUpdateInfo layerUpdateInfo = insertUpdateInfo(layerList.get(0));
            // Collects only this group's successful records, for the summary built after the inner
            // loop.
            List<LayerUpdateLogRecord> currentLogRecords = new ArrayList<>();
            for (SpatioTemporalDatasetInfo stDataInfo : layerList) {
                // Post-increment reports positions 0 to n-1 here, and the call after both loops
                // reports n.
                this.invokeProgressPositionChanged(count++);
                this.invokeLayerUpdateChanged(stDataInfo);
                this.invokeProgressMessageChanged(String.format("开始更新图层%s", stDataInfo.getSourceLayerName()));
                LayerUpdateLogRecord logRecord = new LayerUpdateLogRecord();
                logRecord.setSrcLayerName(stDataInfo.getSourceLayerName());
                logRecord.setTarLayerName(String.format("%s(%s)", stDataInfo.getFrameName(), stDataInfo.getTargetLayerName()));

                LayerUpdater updater = new LayerUpdater();
                updater.setFldChangeType(this.fldChangeType);
                updater.setFldUpdateTime(this.fldUpdateTime);
                updater.setDicUpdateValue(this.dicUpdateValue);
                updater.updateTaskId = this.updateTaskId;
                // Progress messages from the updater go through the superclass method reference,
                // so they reach the same listeners as this loop's messages.
                updater.progressMessageChanged = super::invokeProgressMessageChanged;
                updater.setGwWorkspace(this.dbKey);
                updater.update(stDataInfo, logRecord);
                // Every record, successful or not, goes into the shared logRecords list.
                logRecords.add(logRecord);
                if (logRecord.getSuccess()) {
                    currentLogRecords.add(logRecord);
                    // The failure count is derived: with 10 features in total, 3 added, 4 updated
                    // and 2 deleted, 1 is reported as failed.
                    this.invokeProgressMessageChanged(String.format("总共更新%d条要素，其中增加%d条要素，修改%d条要素，删除%d条要素,失败%d条要素",
                            logRecord.allFeatureCount, logRecord.addFeatureCount, logRecord.updateFeatureCount, logRecord.delFeatureCount,
                            logRecord.allFeatureCount - logRecord.addFeatureCount - logRecord.updateFeatureCount - logRecord.delFeatureCount));
                } else {
                    if (StringUtil.isNotEmpty(logRecord.getLogInfo()))
                        this.invokeProgressMessageChanged(logRecord.getLogInfo());
                }
                // A successful record may still carry log text, which is shown after its summary
                // line.
                if(logRecord.getSuccess() && StringUtil.isNotEmpty(logRecord.getLogInfo()))
                    this.invokeProgressMessageChanged(logRecord.getLogInfo());
                this.invokeProgressMessageChanged(String.format("图层%s更新完成",stDataInfo.getSourceLayerName()));

                // The target's time span is updated and the source counted as a successful result
                // only when at least one feature was added, updated or deleted; a successful
                // update with no changes is left out.
                if (logRecord.addFeatureCount+logRecord.updateFeatureCount+logRecord.delFeatureCount>0){
                    updateTimeSpan(this.dbKey,stDataInfo.getTargetLayerName(),logRecord.maxUpdateTime);
                    successfulResultObjects.add(stDataInfo.getSourceLayerName());
                }
            }
            //汇总结果
            SpatioTemporalDatasetInfo currentStDataInfo = new SpatioTemporalDatasetInfo();
            // The summary dataset info takes every target-side value from the first member of the
            // group.
            currentStDataInfo.setTargetLayerId(layerId);
            currentStDataInfo.setTargetLayerName(layerList.get(0).getTargetLayerName());
            currentStDataInfo.setTargetDatasetName(layerList.get(0).getTargetDatasetName());
            currentStDataInfo.setUniqueField(layerList.get(0).getUniqueField());
            currentStDataInfo.setFeatureType(layerList.get(0).getFeatureType());
            currentStDataInfo.setUpdateTypeFld(layerList.get(0).getUpdateTypeFld());
            currentStDataInfo.setTime(layerList.get(0).getTime());

            LayerUpdateLogRecord updateLogRecord = new LayerUpdateLogRecord();
            updateLogRecord.setTarLayerName(currentStDataInfo.getTargetLayerName());
            // The summary starts as failed and turns successful if any collected record succeeded;
            // a group with no successful member stays failed.
            updateLogRecord.setSuccess(false);
            for (LayerUpdateLogRecord logRecord : currentLogRecords) {
                if (logRecord.getSuccess())
                    updateLogRecord.setSuccess(true);
                // Keeps the latest maxUpdateTime among the successful records.
                if (logRecord.maxUpdateTime.after(updateLogRecord.maxUpdateTime)) {
                    updateLogRecord.maxUpdateTime = logRecord.maxUpdateTime;
                }
                if (logRecord.dataUpdateExtent != null) {
                    if (updateLogRecord.dataUpdateExtent == null)
                        updateLogRecord.dataUpdateExtent = logRecord.dataUpdateExtent;
                    else {
                        // Extents are merged by union; when a union yields null, the extent
                        // gathered so far is kept.
                        IGeometry geo = updateLogRecord.dataUpdateExtent.union(logRecord.dataUpdateExtent);
                        if (geo != null)
                            updateLogRecord.dataUpdateExtent = geo;
                    }
                }
            }
            //更新信息表
            if (updateLogRecord.getSuccess()) {
                // The update-info entry is written only for a successful group, with the latest
                // update time as its post time.
                layerUpdateInfo.setPostDateTime(updateLogRecord.maxUpdateTime);
                layerUpdateInfoDao.updateByPrimaryKey(layerUpdateInfo);
            }
            // Listeners get the finished event for every group, successful or not.
            this.invokeLayerUpdateFinished(currentStDataInfo, updateLogRecord);
        }
        this.invokeProgressPositionChanged(layers.size());
        // run returns true whenever it completes; per-layer failures appear only in the log
        // records and messages.
        return true;
    }
}
