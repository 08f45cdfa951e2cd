/*
 * Runs an incremental data update task in the background. execute hands the task and the caller's
 * login user to a Spring thread pool. doExecute then marks the task as processing, parses its JSON
 * parameters, scans the uploaded package for local file geodatabases and builds a DataUpdater over
 * the matching feature classes. Callbacks on the updater write progress messages to the task log
 * table, update the progress percentage, and, as each layer finishes, log its result and refresh
 * tile services and render indexes. The fields targetDsKey, workspaceList and taskId are filled
 * before the updater runs and read later by the per-layer callback.
 */
package com.garralin.webstore.update.manager.task;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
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
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.UpdateCaseInfo;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.dto.param.UpdateTaskParameter;
import com.garralin.webstore.update.entity.UpdateTask;
import com.garralin.webstore.update.entity.UpdateTaskLog;
import com.garralin.webstore.update.manager.DataUpdater;
import com.garralin.webstore.update.manager.DataUpdaterFactory;
import com.garralin.webstore.update.manager.VTileRenderIndexUpdater;
import com.garralin.webstore.update.manager.VectorUpdateScanner;
import com.garralin.webstore.update.util.WorkRenderStyles;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class UpdateTaskExecutor implements IUpdateTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(UpdateTaskExecutor.class);

    /**
     * Dependencies are looked up from the Spring context when an instance is created, so the
     * context must already be running at that point.
     */
    private final UpdateTaskDao updateTaskDao = SpringContextUtil.getBean(UpdateTaskDao.class);
    private final UpdateCaseInfoDao updateCaseInfoDao = SpringContextUtil.getBean(UpdateCaseInfoDao.class);
    private final UpdateTaskLogDao updateTaskLogDao = SpringContextUtil.getBean(UpdateTaskLogDao.class);
    /**
     * Named pool bean on which each task body runs.
     */
    private final ThreadPoolTaskExecutor executor = SpringContextUtil.getBean("threadPoolTaskExecutorData", ThreadPoolTaskExecutor.class);

    private final LayerVersionKeyInfoDao versionKeyInfoDao = SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);
    private final RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);
    private final DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);

    /**
     * Target data source key; set in completeUpdater and read when building dataset ids after each
     * layer finishes.
     */
    private String targetDsKey;
    /**
     * Workspaces opened while scanning the package. They stay open while the updater uses their
     * datasets, and the finally block in doExecute closes them.
     */
    private List<IFeatureWorkspace> workspaceList;
    /**
     * Id of the running task, used by layerUpdateFinished because that callback receives no task
     * object.
     */
    private Long taskId;

    @Override
    public void execute(UpdateTask updateTask) {
        // The user is read here on the calling thread because the thread-local value would not be
        // visible on the pool thread that runs the lambda.
        LoginUserInfo loginUserInfo = ThreadLocalUtil.getCurrentUser();

        executor.execute(() -> {
            //1.将用户信息传递到执行线程
            if (loginUserInfo != null) {
                ThreadLocalUtil.addCurrentUser(loginUserInfo);
            }

            try {
                //2.执行任务
                doExecute(updateTask);
            } finally {
                //3.清理用户session
                if (loginUserInfo != null) {
                    // Removing the user keeps a pooled thread from carrying this user into the next
                    // task it runs, even when the task threw.
                    ThreadLocalUtil.removeUser();
                }
            }
        });
    }

    private void doExecute(UpdateTask updateTask) {
        // Stored for layerUpdateFinished, which writes its log rows under this id.
        taskId = updateTask.getId();
        // These holders are atomic so the callback lambdas below can read and replace values that
        // change while the updater runs. totalCount is the denominator for the progress
        // percentage.
        AtomicInteger totalCount = new AtomicInteger();
        AtomicReference<SpatioTemporalDatasetInfo> curStDatasetInfo = new AtomicReference<>(new SpatioTemporalDatasetInfo());
        AtomicReference<List<LayerUpdateLogRecord>> logRecords = new AtomicReference<>(new ArrayList<>());

        //只处理更新任务
        UpdateTaskTypeEnum taskTypeEnum = UpdateTaskTypeEnum.getByValue(updateTask.getTaskType());
        // Tasks of any other type return here without touching status, times or log.
        if (taskTypeEnum != UpdateTaskTypeEnum.Update) {
            return;
        }
        // Stays false if anything before or inside run throws, so the finally block records a
        // failed task.
        boolean success = false;
        try {
            //1.修改任务状态，开始更新
            updateTask.setStatus(TaskStatusEnum.Processing.getValue());
            updateTask.setStartTime(new Date());
            updateTask.setEndTime(null);
            // Saving the Processing status and start time first shows the task as running before
            // the package is scanned; the end time is cleared for a rerun.
            updateTaskDao.updateByPrimaryKey(updateTask);

            //2.解析作业参数
            workspaceList = new LinkedList<>();
            String taskParameter = updateTask.getParam();
            // The parameter JSON supplies the data source key, the package path, the target
            // dataset name and the layer dictionary, which maps source layer names to target layer
            // names.
            UpdateTaskParameter updateTaskParameter = JSONObject.parseObject(taskParameter, UpdateTaskParameter.class);

            DataUpdater dataUpdater = DataUpdaterFactory.createDataUpdater();
            completeUpdater(updateTaskParameter, dataUpdater);

            // Seeds the layer used in progress messages before the updater reports its first
            // layer. If the scan found no matching feature class, get(0) throws and the task ends
            // as failed.
            curStDatasetInfo.set(dataUpdater.getLayers().get(0));

            //3.写入更新案例
            UpdateCaseInfo caseInfo = new UpdateCaseInfo();
            // The updater is given the case id read back after this insert, not the task id.
            insertUpdateCaseInfo(updateTask, updateTaskParameter, caseInfo);
            dataUpdater.setUpdateTaskId(caseInfo.getId());


            //4.绑定事件，开始更新
            dataUpdater.progressMessageChanged = (msg -> {
                UpdateTaskLog taskLog = new UpdateTaskLog();
                taskLog.setTaskId(updateTask.getId());
                taskLog.setTime(new Date());
                // Each message is labelled frame(targetLayer) from the layer most recently
                // reported through layerUpdateChanged, e.g. sheet01(roads).
                String layerName = String.format("%s(%s)", curStDatasetInfo.get().getFrameName(), curStDatasetInfo.get().getTargetLayerName());
                taskLog.setLayerName(layerName);
                taskLog.setContent(msg);
                //写入数据库日志
                updateTaskLogDao.insert(taskLog);
            });
            // The updater reports the total item count, and positions are scaled against it.
            dataUpdater.progressCountChanged = totalCount::set;
            dataUpdater.progressPositionChanged = (value -> {
                // Integer percentage, e.g. position 37 of total 150 gives 3700 / 150 = 24; each
                // change rewrites the whole task row.
                updateTask.setProgress(value.intValue() * 100 / totalCount.get());
                updateTaskDao.updateByPrimaryKey(updateTask);
            });
            dataUpdater.layerUpdateChanged = curStDatasetInfo::set;
            // Each finished layer's record is kept for the task's final log JSON and is also
            // handled at once by layerUpdateFinished.
            dataUpdater.layerUpdateFinished = (info, logRecord) -> {
                logRecords.get().add(logRecord);
                this.layerUpdateFinished(info, logRecord);
            };

            //执行更新，更新完成写入日志
            success = dataUpdater.run();
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            // The failure is logged under the task name, since no layer may have been chosen yet.
            UpdateTaskLog taskLog = new UpdateTaskLog();
            taskLog.setTaskId(updateTask.getId());
            taskLog.setTime(new Date());
            taskLog.setLayerName(updateTask.getName());
            taskLog.setContent(e.getMessage());
            updateTaskLogDao.insert(taskLog);
        } finally {
            // Closing here releases the geodatabases whether the update succeeded, failed, or
            // never reached run.
            if (workspaceList != null && workspaceList.size() > 0) {
                for (IFeatureWorkspace workspace : workspaceList) {
                    if (workspace != null) {
                        workspace.close();
                    }
                }
            }

            // The succeed flag and the status both follow success. The log column gets the JSON
            // array of layer records collected so far, which is empty when no layer finished.
            updateTask.setSucceed(success ? 1 : 0);
            updateTask.setStatus(success ? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue());
            updateTask.setEndTime(new Date());
            updateTask.setLog(JSONObject.toJSONString(logRecords.get()));
            updateTaskDao.updateByPrimaryKey(updateTask);
        }
    }

    /**
     * Fills and inserts the update case record; doExecute reads the id from this same caseInfo
     * afterwards.
     */
    private void insertUpdateCaseInfo(UpdateTask updateTask, UpdateTaskParameter updateTaskParameter, UpdateCaseInfo caseInfo) {
        caseInfo.setBuildPerson(updateTask.getCreatePerson());
        caseInfo.setBuildTime(updateTask.getCreateDateTime());
        caseInfo.setDescription(updateTask.getDescription());
        caseInfo.setDisplayFilter("");
        // The target layer names are joined with | in the dictionary's value order, e.g.
        // roads|rivers.
        List<String> selectedLayerNames = new ArrayList<>(updateTaskParameter.getLayerDict().values());
        caseInfo.setLayerVersions(String.join("|", selectedLayerNames));
        caseInfo.setName(updateTask.getName());
        caseInfo.setOperator(updateTask.getResPerson());
        caseInfo.setType(2);//增量更新
        updateCaseInfoDao.insert(caseInfo);
    }

    /**
     * 构造更新器
     */
    private void completeUpdater(UpdateTaskParameter updateTaskParameter, DataUpdater dataUpdater) {
        // Collects one SpatioTemporalDatasetInfo for each feature class whose name is a key of the
        // layer dictionary. Datasets of other kinds, or not in the dictionary, are skipped.
        List<SpatioTemporalDatasetInfo> layers = new ArrayList<>();

        dataUpdater.setTargetDbKey(updateTaskParameter.getDsKey());
        // Kept on the instance for the dataset ids built in layerUpdateFinished and
        // getVTileServiceCreateDTO.
        this.targetDsKey = updateTaskParameter.getDsKey();
        String path = UploadPathConfig.getFullPath(updateTaskParameter.getPackagePath()).toString();
        VectorUpdateScanner scanner = new VectorUpdateScanner(path, null);

        // Runs once per data path found. A path that fails to open aborts the whole scan with an
        // exception, which doExecute turns into a failed task.
        scanner.scan(dataPath -> {
            IFeatureWorkspace srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(dataPath);
            if (srcWorkspace == null) {
                throw new RuntimeException("文件 [" + dataPath + "] 打开失败! ");
            }
            // The file name without its extension becomes the frame name shown in log labels.
            String frameName = FileUtil.getFileNameWithoutExtension(dataPath);
            // Recorded before its datasets are read, so the workspace is still closed later even
            // if a later path fails.
            workspaceList.add(srcWorkspace);

            List<IGeoDataset> datasetList = srcWorkspace.getDatasets();
            for (IGeoDataset dataset : datasetList) {
                if (updateTaskParameter.getLayerDict().containsKey(dataset.getName())) {
                    if (dataset instanceof IFeatureClass) {
                        SpatioTemporalDatasetInfo datasetInfo = new SpatioTemporalDatasetInfo();
                        datasetInfo.setFrameName(frameName);
                        datasetInfo.setDatasetObj(dataset);
                        datasetInfo.setTargetDatasetName(updateTaskParameter.getDatasetName());
                        String targetLayerName = updateTaskParameter.getLayerDict().get(dataset.getName());
                        datasetInfo.setTargetLayerName(targetLayerName);
                        datasetInfo.setSourceLayerName(dataset.getName());
                        //获取完全限定名
                        String fullName = targetLayerName.contains(".") ? targetLayerName : "public." + targetLayerName;
                        // A name without a schema is put in public, e.g. roads becomes
                        // public.roads while gis.roads is kept. The id is built from that name
                        // under the target data source.
                        String targetLayerId = DatasetUtil.getDatasetId(updateTaskParameter.getDsKey(), DatasetTypeEnum.FeatureClass, fullName);
                        datasetInfo.setTargetLayerId(targetLayerId);
                        layers.add(datasetInfo);
                    }
                }
            }
        });
        dataUpdater.setLayers(layers);
    }

    /**
     * 处理每个图层的更新结果
     */
    private void layerUpdateFinished(SpatioTemporalDatasetInfo info, LayerUpdateLogRecord logRecord) {
        // Any exception here is logged under the target layer name and not rethrown. A failed tile
        // or render index step for one layer therefore leaves the task status to run's result.
        try {
            //日志入库
            if (StringUtil.isNotEmpty(logRecord.getLogInfo())) {
                UpdateTaskLog taskLog = new UpdateTaskLog();
                taskLog.setTaskId(taskId);
                taskLog.setTime(new Date());
                taskLog.setLayerName(logRecord.getTarLayerName());
                taskLog.setContent(logRecord.getLogInfo());
                //写入数据库日志
                updateTaskLogDao.insert(taskLog);
            }

            //增量数据发布瓦片 并 更新渲染索引
            if (logRecord.getSuccess()) {
                // Tiles are refreshed only when the target layer already has a render
                // configuration. Either way, the render index below is still attempted.
                DatasetRenderDTO render = this.dataSourceManager.getDatasetRender(info.getTargetLayerId());
                if (render != null) {
                    VTileRenderIndexUpdater vTileUpdater = new VTileRenderIndexUpdater();
                    vTileUpdater.updateVTileService(render, logRecord);
                }

                //查找图层对应的关键字信息
                LayerVersionKeyInfo versionKeyInfo = this.versionKeyInfoDao.selectByNonceLayer(targetDsKey, info.getTargetLayerName());
                // The version key row for the target layer gives the work layer whose service is
                // created. Without that row, this layer's render index is not updated.
                if (versionKeyInfo == null) {
                    throw new RuntimeException("未找到增量层！");
                }

                // The service name and dataset id come from the work layer, not from the target
                // layer itself.
                VTileServiceCreateDTO serviceCreateDTO = getVTileServiceCreateDTO(versionKeyInfo.getWorkLayer());
                String type;
                // The feature type picks the style template. Any geometry type other than point,
                // polyline or polygon ends processing for this layer.
                switch (info.getFeatureType()) {
                    case Point: {
                        type = "point-mark";
                        break;
                    }
                    case Polyline: {
                        type = "line";
                        break;
                    }
                    case Polygon: {
                        type = "polygon";
                        break;
                    }
                    default:
                        throw new RuntimeException("图层类型未知，增量层渲染索引更新失败！");
                }
                // The style is built for the derived service name and keys on the layer's update
                // type field.
                JSONObject jsonObject = WorkRenderStyles.getWorkRenderStyle(serviceCreateDTO.getServiceName(), type,
                        info.getUpdateTypeFld());
                serviceCreateDTO.setStyleJson(jsonObject.toJSONString());
                serviceCreateDTO.setStyleId("work");
                this.renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            }
        } catch (Exception e) {
            log.error(info.getTargetLayerName(), e);
        }
    }

    private VTileServiceCreateDTO getVTileServiceCreateDTO(String layerName) {
        // The service name is the pinyin of the work layer name, lower-cased and cut to at most 60
        // characters.
        String serviceName = PinyinUtil.convertToPinYin(layerName).toLowerCase(Locale.ROOT);
        if (serviceName.length() > 60) {
            serviceName = serviceName.substring(0, 60);
        }
        VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
        serviceCreateDTO.setServiceName(serviceName);

        // The work layer is always looked up in the public schema of the target data source.
        String layerId = DatasetUtil.getDatasetId(targetDsKey, DatasetTypeEnum.FeatureClass, "public." + layerName);
        serviceCreateDTO.setDatasetId(layerId);
        return serviceCreateDTO;
    }
}
