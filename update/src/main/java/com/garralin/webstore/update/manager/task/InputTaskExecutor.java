/*
 * Runs an import update task on the shared data thread pool and keeps the task row and its log
 * table current while the import runs. The task's JSON parameter is turned into one target-layer
 * entry per input layer, and these are handed to a vector-input updater. The updater's callbacks
 * write progress messages to the log table and a percentage to the task row. They also collect one
 * log record per finished layer and group those records by target layer id. After the run, each
 * group is merged and drives creating or updating that layer's vector tile render index. The task
 * row is marked processing first, then finished as succeeded or failed with the collected records
 * stored as JSON.
 */
package com.garralin.webstore.update.manager.task;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.webstore.update.constant.MyTuple;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.dto.param.InputTaskParameter;
import com.garralin.webstore.update.dto.param.LayerRelationship;
import com.garralin.webstore.update.entity.UpdateTask;
import com.garralin.webstore.update.entity.UpdateTaskLog;
import com.garralin.webstore.update.manager.DataUpdater;
import com.garralin.webstore.update.manager.DataUpdaterFactory;
import com.garralin.webstore.update.manager.GarralinVectorInput;
import com.garralin.webstore.update.manager.VTileRenderIndexUpdater;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Handles only tasks whose type resolves to Input; the Spring beans below are fetched through
 * SpringContextUtil when an instance is constructed.
 */
public class InputTaskExecutor implements IUpdateTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(InputTaskExecutor.class);
    private final UpdateTaskDao updateTaskDao = SpringContextUtil.getBean(UpdateTaskDao.class);
    private final ThreadPoolTaskExecutor executor = SpringContextUtil.getBean("threadPoolTaskExecutorData", ThreadPoolTaskExecutor.class);
    private final UpdateTaskLogDao updateTaskLogDao = SpringContextUtil.getBean(UpdateTaskLogDao.class);
    private final RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);
    private final DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);

    /**
     * Set at the start of doExecute and read by layerInputFinish, which has no task object of its
     * own, to tag its log rows.
     */
    private Long taskId;

    @Override
    public void execute(UpdateTask updateTask) {
        // The login user lives in a thread local, so it is read here on the calling thread and
        // attached to the pool thread inside the job; the finally block removes it so the reused
        // pool thread does not keep it for later jobs.
        LoginUserInfo loginUserInfo = ThreadLocalUtil.getCurrentUser();

        executor.execute(() -> {
            if (loginUserInfo != null) {
                ThreadLocalUtil.addCurrentUser(loginUserInfo);
            }
            try {
                doExecute(updateTask);
            } finally {
                if (loginUserInfo != null) {
                    ThreadLocalUtil.removeUser();
                }
            }
        });
    }

    /**
     * Does the whole import synchronously on the pool thread; the callbacks below share
     * totalCount, logRecords and curStDatasetInfo, which is why they are held in holder objects
     * the lambdas can capture.
     */
    private void doExecute(UpdateTask updateTask) {
        this.taskId = updateTask.getId();
        AtomicInteger totalCount = new AtomicInteger();
        AtomicReference<List<LayerUpdateLogRecord>> logRecords = new AtomicReference<>(new ArrayList<>());
        UpdateTaskTypeEnum taskTypeEnum = UpdateTaskTypeEnum.getByValue(updateTask.getTaskType());
        AtomicReference<SpatioTemporalDatasetInfo> curStDatasetInfo = new AtomicReference<>(new SpatioTemporalDatasetInfo());

        // Any other task type returns without touching the task row or the log table.
        if (taskTypeEnum == UpdateTaskTypeEnum.Input) {
            // Stays false unless run() returns true, so an exception anywhere in the try block
            // leaves the task marked as failed.
            boolean success = false;
            try {
                // The task is saved as processing before the parameter is parsed, and the end time
                // of any earlier run is cleared.
                updateTask.setStatus(TaskStatusEnum.Processing.getValue());
                updateTask.setStartTime(new Date());
                updateTask.setEndTime(null);
                this.updateTaskDao.updateByPrimaryKey(updateTask);

                //解析参数
                InputTaskParameter inputTaskParameter = JSONObject.parseObject(updateTask.getParam(), InputTaskParameter.class);
                //构建更新器
                GarralinVectorInput dataUpdater  = (GarralinVectorInput) DataUpdaterFactory.createVectorInput();
                // The overwrite flag is passed straight from the parameter to the updater.
                dataUpdater.setOverwrite(inputTaskParameter.isOverwrite());
                completeUpdater(inputTaskParameter, dataUpdater);
                //执行
                Map<String, List<MyTuple<SpatioTemporalDatasetInfo, LayerUpdateLogRecord>>> updateDatasetMap = new LinkedHashMap<>();

                // Seeds the current layer with the first entry so that messages sent before the
                // first layer switch still have a name; an empty input list throws here and the
                // task ends as failed.
                curStDatasetInfo.set(dataUpdater.getLayers().get(0));
                dataUpdater.progressMessageChanged = msg -> {
                    UpdateTaskLog taskLog = new UpdateTaskLog();
                    taskLog.setTaskId(updateTask.getId());
                    taskLog.setTime(new Date());
                    // The log row's layer name is "frame(target)", built from whichever layer the
                    // updater last reported through layerUpdateChanged.
                    String layerName = String.format("%s(%s)", curStDatasetInfo.get().getFrameName(), curStDatasetInfo.get().getTargetLayerName());
                    taskLog.setLayerName(layerName);
                    taskLog.setContent(msg);
                    this.updateTaskLogDao.insert(taskLog);
                };
                // The updater reports a step count rather than a percentage, so the total is kept
                // to turn each position into a percentage.
                dataUpdater.progressCountChanged = totalCount::set;
                dataUpdater.progressPositionChanged = value -> {
                    // The percentage is computed in floating point and truncated, for example
                    // position 25 of 200 gives 12.5 and is saved as 12.
                    double progress = (double) value.intValue() / totalCount.get() * 100.0;
                    updateTask.setProgress((int) progress);
                    updateTaskDao.updateByPrimaryKey(updateTask);
                };
                // Each layer switch replaces the context that the message callback reads.
                dataUpdater.layerUpdateChanged= curStDatasetInfo::set;
                // Several source layers may write to one target; the map groups their results by
                // target layer id, and LinkedHashMap keeps the targets in the order their first
                // result arrived.
                dataUpdater.layerUpdateFinished = (info, logRecord) -> {
                    logRecords.get().add(logRecord);
                    this.layerInputFinish(info, logRecord);
                    if (!updateDatasetMap.containsKey(info.getTargetLayerId())) {
                        updateDatasetMap.put(info.getTargetLayerId(), new ArrayList<>());
                    }
                    updateDatasetMap.get(info.getTargetLayerId()).add(new MyTuple<>(info, logRecord));
                };

                //1 导入
                success = dataUpdater.run();

                //2 更新矢量瓦片渲染索引
                updateVTileRenderIndex(updateDatasetMap);
            } catch (Exception e) {
                // The render index step is skipped when an exception is thrown, because it comes
                // after run() inside the same try block.
                log.error(e.getMessage(), e);
                UpdateTaskLog taskLog = new UpdateTaskLog();
                taskLog.setTaskId(updateTask.getId());
                taskLog.setTime(new Date());
                taskLog.setLayerName(updateTask.getName());
                // The failure is logged under the task's name because the failing layer may not be
                // known.
                taskLog.setContent(e.getMessage());
                this.updateTaskLogDao.insert(taskLog);
            } finally {
                //记录结果
                updateTask.setSucceed(success ? 1 : 0);
                // Runs on both paths, so the task always ends with an end time and a finished
                // status.
                updateTask.setStatus(success ? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue());
                updateTask.setEndTime(new Date());
                // Records collected before a failure are still saved.
                updateTask.setLog(JSONObject.toJSONString(logRecords.get()));
                this.updateTaskDao.updateByPrimaryKey(updateTask);
            }
        }
    }

    /**
     * Builds one target entry for each input relationship; all of them share the parameter's
     * target database key and feature dataset name.
     */
    private void completeUpdater(InputTaskParameter inputTaskParameter, DataUpdater dataUpdater) {
        List<SpatioTemporalDatasetInfo> layers = new ArrayList<>();
        dataUpdater.setTargetDbKey(inputTaskParameter.getTargetDatabaseKey());
        for (LayerRelationship layerRelationship : inputTaskParameter.getInputDatas()) {
            SpatioTemporalDatasetInfo datasetInfo = new SpatioTemporalDatasetInfo();
            datasetInfo.setDatasetObj(null);
            datasetInfo.setTargetDatasetName(inputTaskParameter.getTargetFeatureDatasetName());
            datasetInfo.setTargetLayerName(layerRelationship.getTargetLayerName());
            datasetInfo.setSourceLayerName(layerRelationship.getSourceLayerName());
            // The frame name is derived from the directory part of the source layer path, with its
            // extension removed, and is used only to label log rows.
            String frameName = FileUtil.getFileNameWithoutExtension(FileUtil.getDirectoryName(layerRelationship.getSourceLayerName()));
            datasetInfo.setFrameName(frameName);
            // A target name without a schema gets the public schema, so "roads" becomes
            // "public.roads" while "gis.roads" is kept as it is.
            String fullName = layerRelationship.getTargetLayerName().contains(".") ? layerRelationship.getTargetLayerName() : "public." + layerRelationship.getTargetLayerName();
            // This id is the key later used to group results and to look up the dataset's render
            // configuration.
            String targetLayerId = DatasetUtil.getDatasetId(inputTaskParameter.getTargetDatabaseKey(), DatasetTypeEnum.FeatureClass, fullName);
            datasetInfo.setTargetLayerId(targetLayerId);
            datasetInfo.setTime(layerRelationship.getTimePhase());
            layers.add(datasetInfo);
        }
        dataUpdater.setLayers(layers);
    }

    /**
     * Called once per finished layer; a record with an empty log text writes no row.
     */
    private void layerInputFinish(SpatioTemporalDatasetInfo info, LayerUpdateLogRecord logRecord) {
        try {
            if (StringUtil.isNotEmpty(logRecord.getLogInfo())) {
                UpdateTaskLog taskLog = new UpdateTaskLog();
                taskLog.setTaskId(this.taskId);
                taskLog.setTime(new Date());
                taskLog.setLayerName(logRecord.getTarLayerName());
                taskLog.setContent(logRecord.getLogInfo());
                this.updateTaskLogDao.insert(taskLog);
            }
        } catch (Exception e) {
            // If writing the layer's log row fails, the error goes to the logger and a second row
            // carrying the exception message is attempted.
            log.error(e.getMessage(), e);
            UpdateTaskLog taskLog = new UpdateTaskLog();
            taskLog.setTaskId(this.taskId);
            taskLog.setTime(new Date());
            taskLog.setLayerName(logRecord.getTarLayerName());
            taskLog.setContent(e.getMessage());
            this.updateTaskLogDao.insert(taskLog);
        }
    }

    /**
     * Processes each target layer on its own, so one layer's failure does not stop the rest.
     */
    private void updateVTileRenderIndex(Map<String, List<MyTuple<SpatioTemporalDatasetInfo, LayerUpdateLogRecord>>> updateDatasetMap) {
        for (Map.Entry<String, List<MyTuple<SpatioTemporalDatasetInfo, LayerUpdateLogRecord>>> entry : updateDatasetMap.entrySet()) {
            //遍历目标图层Id
            String targetLayerId = entry.getKey();
            // Declared outside the try block so the catch can log which layer failed, and it stays
            // null if the failure happens before the name is read.
            String targetLayerName = null;
            try {
                //1.取第一条
                targetLayerName = entry.getValue().get(0).item1.getTargetLayerName();
                //2.汇总
                LayerUpdateLogRecord updateLogRecord = new LayerUpdateLogRecord();
                // The merged record starts as unsuccessful and becomes successful if any source
                // record for this target succeeded.
                updateLogRecord.setTarLayerName(targetLayerName);
                updateLogRecord.setSuccess(false);
                for (MyTuple<SpatioTemporalDatasetInfo, LayerUpdateLogRecord> tuple : entry.getValue()) {
                    SpatioTemporalDatasetInfo info = tuple.item1;
                    LayerUpdateLogRecord logRecord = tuple.item2;

                    if (logRecord.getSuccess()) {
                        updateLogRecord.setSuccess(true);
                    }
                    // Keeps the latest maxUpdateTime across the group.
                    if (logRecord.maxUpdateTime.after(updateLogRecord.maxUpdateTime)) {
                        updateLogRecord.maxUpdateTime = logRecord.maxUpdateTime;
                    }

                    // Extents are merged by geometric union; a null union result keeps the extent
                    // gathered so far.
                    if (logRecord.dataUpdateExtent != null) {
                        if (updateLogRecord.dataUpdateExtent == null) {
                            updateLogRecord.dataUpdateExtent = logRecord.dataUpdateExtent;
                        } else {
                            IGeometry geo = updateLogRecord.dataUpdateExtent.union(logRecord.dataUpdateExtent);
                            if (geo != null) updateLogRecord.dataUpdateExtent = geo;
                        }
                    }
                }
                //3.更新
                if (updateLogRecord.getSuccess()) {
                    // An existing render configuration means the layer is already published, so
                    // only its tile service is refreshed with the merged record.
                    DatasetRenderDTO render = this.dataSourceManager.getDatasetRender(targetLayerId);
                    if (render == null) {
                        // A new service is named from the pinyin form of the layer name in lower
                        // case, cut to its first 60 characters.
                        String serviceName = PinyinUtil.convertToPinYin(targetLayerName).toLowerCase(Locale.ROOT);
                        if (serviceName.length() > 60) {
                            serviceName = serviceName.substring(0, 60);
                        }
                        VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                        serviceCreateDTO.setServiceName(serviceName);
                        serviceCreateDTO.setDatasetId(targetLayerId);
                        // Asks for a map cache when the new index is created.
                        serviceCreateDTO.setCreateMapCache(true);
                        this.renderIndexService.createVectorRenderIndex(serviceCreateDTO);
                    } else {
                        VTileRenderIndexUpdater vTileUpdater = new VTileRenderIndexUpdater();
                        vTileUpdater.updateVTileService(render, updateLogRecord);
                    }
                }
            } catch (Exception e) {
                // Errors are only logged here; they do not change the task's success flag.
                log.error(targetLayerName, e);
            }
        }
    }
}
