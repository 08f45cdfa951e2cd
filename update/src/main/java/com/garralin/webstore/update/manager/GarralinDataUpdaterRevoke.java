/*
 * Revokes an earlier update task one layer at a time. For each dataset in layers, a
 * LayerUpdaterRevoke undoes the edits and fills a LayerUpdateLogRecord. If that succeeds and the
 * task has an update record for the layer, the layer's time span goes back to the record's
 * pre-update time, history versions starting at or after its post-update time are deleted, and the
 * record itself is removed. State inherited from DataUpdater is shared throughout: layers, dbKey,
 * updateTaskId, the DAOs, logRecords and successfulResultObjects.
 */
package com.garralin.webstore.update.manager;

import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.util.VersionDeleteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GarralinDataUpdaterRevoke extends DataUpdater {
    @Override
    public void setTargetDbKey(String dbKey){
        super.setTargetDbKey(dbKey);
    }


    @Override
    public boolean run() {
        // The progress range is the layer count. Positions are reported before each layer and once
        // more after the loop, so three layers report 0, 1, 2 and then 3.
        invokeProgressCountChanged(layers.size());
        int count = 0;
        // Reset on each run so that it lists only layers restored by this run.
        successfulResultObjects = new ArrayList<>();

        // Loaded once for the task and then matched per layer by name, ignoring case.
        List<LayerUpdateInfo> lstUpdateTimeInfo = layerUpdateInfoDao.selectByTaskID(updateTaskId);
        for (SpatioTemporalDatasetInfo stDataInfo : layers) {
            invokeProgressPositionChanged(count++);
            invokeLayerUpdateChanged(stDataInfo);

            invokeProgressMessageChanged(String.format("开始撤销图层%s更新", stDataInfo.getSourceLayerName()));
            LayerUpdateLogRecord logRecord = new LayerUpdateLogRecord();
            logRecord.setSrcLayerName(stDataInfo.getSourceLayerName());
            // A revoke works on the layer in place, so the source and target names are the same.
            logRecord.setTarLayerName(stDataInfo.getSourceLayerName());
            LayerUpdaterRevoke updater = new LayerUpdaterRevoke();
            updater.updateTaskId = updateTaskId;
            // Forwards the per-layer updater's messages to this updater's listeners.
            updater.progressMessageChanged = (p) -> invokeProgressMessageChanged(p);
            updater.setGwWorkspace(dbKey);
            updater.update(stDataInfo, logRecord);
            logRecords.add(logRecord);

            if (logRecord.getSuccess()) {
                //撤销成功后，需要还原数据的时间戳
                List<LayerUpdateInfo> updateInfoList = lstUpdateTimeInfo.stream().filter(p -> p.getLayerName().toLowerCase(Locale.ROOT).equals(stDataInfo.getSourceLayerName().toLowerCase(Locale.ROOT))).collect(Collectors.toList());
                // A successful revoke with no matching update record still lands in logRecords and
                // is reported as finished below, but is not added to successfulResultObjects.
                if (updateInfoList.size() > 0) {
                    // If several records match, only the first one drives the restore and gets
                    // deleted.
                    LayerUpdateInfo currentRegionUpdateTimeInfo = updateInfoList.get(0);
                    invokeProgressMessageChanged(String.format("总共撤销更新%d条要素，其中撤销增加%d条要素，撤销修改%d条要素，撤销删除%d条要素",
                            logRecord.addFeatureCount + logRecord.updateFeatureCount + logRecord.delFeatureCount,
                            logRecord.addFeatureCount,
                            logRecord.updateFeatureCount,
                            logRecord.delFeatureCount
                    ));

                    // The record's times are read here and in the next call, before the record is
                    // deleted.
                    updateTimeSpan(dbKey, stDataInfo.getSourceLayerName(), currentRegionUpdateTimeInfo.getPreDateTime());
                    deleteHistoryVersion(stDataInfo.getSourceLayerName(),currentRegionUpdateTimeInfo.getPostDateTime());
                    layerUpdateInfoDao.deleteByPrimaryKey(currentRegionUpdateTimeInfo.getId());

                    successfulResultObjects.add(stDataInfo.getSourceLayerName());
                    invokeProgressMessageChanged(String.format("图层%s撤销更新完成", stDataInfo.getSourceLayerName()));
                }
            }
            else{
                invokeProgressMessageChanged(String.format("图层%s撤销更新失败", stDataInfo.getSourceLayerName()));
            }

            // Fired for every layer, whether it succeeded or failed.
            invokeLayerUpdateFinished(stDataInfo, logRecord);
        }
        invokeProgressPositionChanged(layers.size());
        // Returns true even when layers fail; per-layer outcomes are kept only in logRecords.
        return true;
    }

    //删除起始时间不早于参考时间的历史版本
    private void deleteHistoryVersion(String layerName, Date refDateTime){
        // The version key is looked up by workspace key and layer name, and its id selects the
        // layer's history versions.
        LayerVersionKeyInfo versionKeyInfo = versionKeyInfoDao.selectByNonceLayer(dbKey,layerName);
        List<VersionHistoryInfo> versions = versionHistoryInfoDao.selectByKeyInfoId(versionKeyInfo.getId());
        for (int i = 0; i < versions.size(); i++) {
            boolean deleteVersion = false;
            // Together with the equality branch, this deletes every version whose start time is at
            // or after refDateTime.
            if(refDateTime.before(versions.get(i).getStartTime())){
                deleteVersion = true;
            }
            else if(refDateTime.equals(versions.get(i).getStartTime())){
                deleteVersion = true;
            }
            if(deleteVersion){
                // Only the day part of the start time appears in the messages.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // A failed delete only changes the message; the loop goes on to the remaining
                // versions.
                if(VersionDeleteHelper.delete(versions.get(i).getDatasetId())){
                    invokeProgressMessageChanged(String.format("图层%s的时间点为%s的历史版本%s删除成功。",layerName,format.format( versions.get(i).getStartTime()),versions.get(i).getLayerName()));
                }
                else{
                    invokeProgressMessageChanged(String.format("图层%s的时间点为%s的历史版本%s删除失败。",layerName,format.format( versions.get(i).getStartTime()),versions.get(i).getLayerName()));
                }
            }
        }
    }

}
