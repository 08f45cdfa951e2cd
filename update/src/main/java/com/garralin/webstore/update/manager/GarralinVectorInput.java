/*
 * Imports vector layers from uploaded local file geodatabases into target feature classes of the
 * workspace named by dbKey. For each source, run checks that the target is a spatio-temporal
 * layer, opens source and target, optionally deletes rows imported earlier for the same frame, and
 * copies features with default values through inputFeatureClass. Each layer is reported through
 * invokeLayerUpdateFinished. A successful copy also records the changed extent and may move the
 * dataset's stored timestamp earlier. The method goes on through the remaining layers after a
 * failure, but returns false if any layer was skipped, failed or threw.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.util.CopyFeatureHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据合库（矢量）
 */
public class GarralinVectorInput extends DataUpdater {
    private static final Logger log = LoggerFactory.getLogger(GarralinVectorInput.class);
    /**
     * Opened by run from dbKey and used to open every target feature class.
     */
    private IFeatureWorkspace workspace = null;
    /**
     * When true, rows whose f_frame equals the source's frame code are deleted before copying.
     */
    private boolean overwrite = false;

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    @Override
    public boolean run() {
        // A workspace that cannot be opened aborts the whole run with an exception before any
        // layer is touched.
        DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dbKey);
        workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        if (workspace == null) {
            throw new RuntimeException("无法打开工作空间");
        }

        Date startTime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        invokeProgressMessageChanged(String.format("开始本底入库，一共有[%d]个图层待入库。时间：%s", layers.size(), format.format(startTime)));

        String sMessage = "";
        // Clears records left from an earlier run so logRecords holds only this run's layers.
        logRecords.clear();
        String sourceLayerName = "";

        invokeProgressCountChanged(layers.size());

        int count = 0;
        // This becomes false once any layer is skipped, fails to open or to copy, or throws.
        boolean success = true;
        for (SpatioTemporalDatasetInfo stDataInfo : layers) {
            // Positions go from 1 to n here, incremented before reporting.
            count ++;
            invokeProgressPositionChanged(count);
            invokeLayerUpdateChanged(stDataInfo);

            // The upload path resolves to the source layer. Its parent directory is opened as the
            // file geodatabase, the file name less extension is the layer name, and the directory
            // name less extension becomes the frame code.
            File sourceFile = UploadPathConfig.getFullPath(stDataInfo.getSourceLayerName()).toFile();
            File layerPath = sourceFile.getParentFile();
            sourceLayerName = FileUtil.getFileNameWithoutExtension(sourceFile.getName());
            String code = FileUtil.getFileNameWithoutExtension(layerPath.getName());

            LayerUpdateLogRecord logRecord = new LayerUpdateLogRecord();
            logRecord.setSrcLayerName(sourceLayerName);
            logRecord.setTarLayerName(String.format("%s(%s)", stDataInfo.getFrameName(), stDataInfo.getTargetLayerName()));

            //获取数据集的唯一标识信息
            LayerVersionKeyInfo versionKeyInfo = versionKeyInfoDao.selectByNonceLayer(dbKey, stDataInfo.getTargetLayerName());
            // This skip sits before the try, so the finally below does not run: the layer is
            // reported here, but its record is not added to logRecords.
            if (versionKeyInfo == null) {
                sMessage = String.format("图层[%s]入库跳过：目标图层非时空数据集图层！", sourceLayerName);
                logRecord.setSuccess(false);
                success = false;
                logRecord.setLogInfo(sMessage);
                invokeLayerUpdateFinished(stDataInfo, logRecord);
                continue;
            }

            IFeatureWorkspace srcWorkspace = null;
            // Every continue inside this try still passes through the finally, which closes the
            // source workspace, stores sMessage as the log text, adds the record and fires the
            // finished event.
            try {
                srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(layerPath.toString());
                IFeatureClass srcFc = srcWorkspace.openFeatureClass(sourceLayerName);
                if (srcFc == null) {
                    sMessage = String.format("图层[%s]入库失败：原始图层打开失败！", sourceLayerName);
                    logRecord.setSuccess(false);
                    success = false;
                    logRecord.setLogInfo(sMessage);
                    continue;
                }

                IFeatureClass targetFc = workspace.openFeatureClass(stDataInfo.getTargetLayerName());
                if (targetFc == null) {
                    sMessage = String.format("图层[%s]入库失败：目标图层打开失败！", sourceLayerName);
                    logRecord.setSuccess(false);
                    success = false;
                    logRecord.setLogInfo(sMessage);
                    continue;
                }

                if (overwrite) {
                    //覆盖方式
                    String filter = String.format("%s = '%s'", "f_frame", code.toUpperCase().replace("'", "''"));
                    // A negative count means the delete failed; the throw lands in the catch
                    // below, so the layer fails without copying.
                    if (deleteRows(targetFc, filter) < 0) {
                        throw new RuntimeException("删除数据失败");
                    }
                }

                //构建追加字段字典
                Map<String, Object> defaultValues = getDefaultValues(code, stDataInfo.getTime());

                // Receives an extent from the copy, which inputFeatureClass also merges into the
                // target's stored extent.
                RefObject<IEnvelope> extent = new RefObject<>();
                TransferResult transferResult = inputFeatureClass(srcFc, targetFc, defaultValues, versionKeyInfo, extent);
                logRecord.setSuccess(transferResult.isSuccess());
                if (transferResult.isSuccess()) {
                    // The envelope is turned into a geometry through its WKT; with no envelope,
                    // the record's extent stays null.
                    logRecord.dataUpdateExtent = extent.get() == null ? null : GeometryFunc.createGeometry(extent.get().toWkt());
                    //更新数据集时相参数
                    updateSpatialTimePara(stDataInfo, versionKeyInfo);
                } else {
                    success = false;
                }
                // The transfer's error message may be empty, in which case the finally posts no
                // message.
                sMessage = transferResult.getErrorMessage();
            } catch (Exception e) {
                // Exceptions from opening, deleting or copying are caught per layer, so one bad
                // layer does not stop the rest.
                sMessage = String.format("图层[%s]入库异常。原因：%s", sourceLayerName, e.getMessage());
                log.error(sMessage);
                logRecord.setSuccess(false);
                success = false;
                logRecord.setLogInfo(sMessage);
                continue;
            } finally {
                if (srcWorkspace != null) {
                    srcWorkspace.close();
                }

                logRecord.setLogInfo(sMessage);
                logRecords.add(logRecord);

                if (StringUtil.isNotEmpty(sMessage)) {
                    invokeProgressMessageChanged(sMessage);
                }
                invokeLayerUpdateFinished(stDataInfo, logRecord);
            }
        }
        return success;
    }

    /**
     * Copies the source features into the target with the given default values, then widens the
     * target's stored extent when the copy succeeded. The per-feature callback fills the key: if
     * the target has the dataset's unique field and its value is null, empty or blank, a new
     * braced random UUID is written there. Errors reported by the transfer are logged and
     * forwarded as progress messages, and a summary of totals and elapsed time is posted whatever
     * the outcome.
     */
    protected TransferResult inputFeatureClass(IFeatureClass sourceFeatureClass, IFeatureClass targetFeatureClass,
                                               Map<String, Object> defaultValues, LayerVersionKeyInfo versionKeyInfo, RefObject<IEnvelope> extent) {
        Date startTime = new Date();
        VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
        vectorDataTransfer.setDefaultValues(defaultValues);
        vectorDataTransfer.setPropertyValueSettingCallback((srcBuffer, trgBuffer) -> {
            String guid = "";
            int uniqueFldIndex = trgBuffer.getFields().findFieldIndex(versionKeyInfo.getUniqueField());
            // A target without the unique field gives -1, so features are copied without a
            // generated key.
            if (uniqueFldIndex > -1) {
                Object value = trgBuffer.getValue(uniqueFldIndex);
                if (value != null) {
                    guid = value.toString();
                } else {
                    guid = "";
                }
                if (StringUtil.isEmptyOrWhiteSpace(guid)) {
                    guid = String.format("{%s}", UUID.randomUUID());
                    trgBuffer.setValue(uniqueFldIndex, guid);
                }
            }
        });
        vectorDataTransfer.setErrorCallback(msg -> {
            if (StringUtil.isNotEmpty(msg)) {
                log.error(msg);
                invokeProgressMessageChanged(msg);
            }
        });
        TransferResult result = vectorDataTransfer.copyFeature(sourceFeatureClass, targetFeatureClass, null, extent);

        // The extent is changed only for a successful copy with a non-empty extent; it is first
        // united with the target's current extent so existing features stay inside it.
        if (result.isSuccess()) {
            IEnvelope srcExtent = targetFeatureClass.getExtent();
            if (extent.get() != null && !extent.get().isEmpty()) {
                CopyFeatureHelper.unionExtent(extent.get(), srcExtent);
                targetFeatureClass.changeExtent(extent.get());
            }
        }

        Date endTime = new Date();
        String text = DateTimeUtil.getTimeIntervalStr(startTime, endTime);
        invokeProgressMessageChanged(String.format("%s入库%s：共%s个，成功%s个，失败%s个。总耗时:%s",
                sourceFeatureClass.getName(), result.isSuccess() ? "成功" : "失败", result.getTotalCount(), result.getSuccessCount(),
                result.getFailCount(), text));
        return result;
    }

    /**
     * Counts the rows matching the where clause and deletes them only when there is at least one;
     * the count taken before deleting is returned and reported with the elapsed time.
     */
    protected long deleteRows(ITable table, String whereClause) {
        try {
            Date startTime = new Date();
            IQueryFilter filter = new QueryFilter();
            filter.setWhereClause(whereClause);
            long deleteCount = table.count(filter);
            if (deleteCount > 0) {
                table.deleteRow(filter);
            }

            invokeProgressMessageChanged(String.format("[%s]删除数据%s个：%s", table.getName(), deleteCount, DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
            return deleteCount;
        } catch (Exception ex) {
            log.error("删除数据失败", ex);
            invokeProgressMessageChanged("删除数据失败，" + ex.getMessage());
            // A failed delete returns -1 instead of throwing. run then fails the layer before
            // copying, so the old rows are not doubled.
            return -1;
        }
    }

    /**
     * Values written into every copied feature: the upper-cased frame code, the import time, the
     * dataset time phase and a null task id, which HashMap accepts.
     */
    protected Map<String, Object> getDefaultValues(String code, Date timePhase) {
        Map<String, Object> defaultValues = new HashMap<>(0);
        defaultValues.put("f_frame", code.toUpperCase());
        defaultValues.put("f_importtime", new Date());
        defaultValues.put(UpdateFieldConstant.ST_FIELD_TIME, timePhase);
        defaultValues.put(UpdateFieldConstant.ST_FIELD_TASK_ID, null);
        return defaultValues;
    }

    /**
     * Keeps the earliest time phase in the version key info. If the stored timestamp is already
     * before the layer's time, nothing changes; otherwise, including when the two are equal, the
     * layer's time is stored and saved. For a stored time T2 and a layer time T1 earlier than it,
     * the record becomes T1.
     */
    private void updateSpatialTimePara(SpatioTemporalDatasetInfo info, LayerVersionKeyInfo keyInfo) {
        if (keyInfo.getTimestamp().before(info.getTime())) {
            return;
        }
        keyInfo.setTimestamp(info.getTime());
        versionKeyInfoDao.updateByPrimaryKey(keyInfo);
    }
}
