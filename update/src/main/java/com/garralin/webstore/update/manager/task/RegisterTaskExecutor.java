/*
 * Runs a version-registration task on a pooled thread: it marks the task as processing, parses its
 * JSON parameters into register infos, builds a history-version DataUpdater with one layer per
 * source feature class that opens, and runs it. Callbacks wired onto the updater write per-layer
 * log rows, progress, version history rows and vector render indexes while it runs. The instance
 * fields workspace, dataSourceDTO, versions, updateTask and success are set by doExecute and
 * completeUpdater before run() and are read by those callbacks. The finally block closes the
 * workspace and stores the final status, success flag and collected log records.
 */
package com.garralin.webstore.update.manager.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;
import com.garralin.webstore.datamodel.dto.spatialtemporal.VersionDatasetInfo;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.VersionHistoryInfo;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.dto.VersionRegisterInfo;
import com.garralin.webstore.update.dto.param.RegisterTaskParameter;
import com.garralin.webstore.update.entity.UpdateTask;
import com.garralin.webstore.update.entity.UpdateTaskLog;
import com.garralin.webstore.update.manager.DataUpdater;
import com.garralin.webstore.update.manager.DataUpdaterFactory;
import com.garralin.webstore.update.manager.GarralinDataUpdaterHistoryVer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 版本注册任务解析执行器
 */
public class RegisterTaskExecutor implements IUpdateTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(RegisterTaskExecutor.class);

    /**
     * Every collaborator is looked up from the Spring context when the executor is constructed, so
     * the context must be running before an instance is created.
     */
    private final UpdateTaskDao updateTaskDao =
            SpringContextUtil.getBean(UpdateTaskDao.class);
    /**
     * The named pool "threadPoolTaskExecutorData" runs doExecute, so execute returns to its caller
     * at once.
     */
    private final ThreadPoolTaskExecutor executor =
            SpringContextUtil.getBean("threadPoolTaskExecutorData",
                    ThreadPoolTaskExecutor.class);

    private final UpdateTaskLogDao updateTaskLogDao =
            SpringContextUtil.getBean(UpdateTaskLogDao.class);

    protected final LayerVersionKeyInfoDao versionKeyInfoDao =
            SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);

    private final VersionHistoryInfoDao versionHistoryInfoDao =
            SpringContextUtil.getBean(VersionHistoryInfoDao.class);

    private final RenderIndexService renderIndexService =
            SpringContextUtil.getBean(RenderIndexService.class);

    private final GeoDatabaseService geoDatabaseService =
            SpringContextUtil.getBean(GeoDatabaseService.class);

    /**
     * Opened in completeUpdater, used by getLayers and createVersionDatasetFinished, and closed in
     * doExecute's finally block; it stays null if the task fails before the database is opened.
     */
    private IFeatureWorkspace workspace;
    private DatabaseDTO dataSourceDTO;
    /**
     * Holds the register infos after their layer names have been suffixed, so
     * createVersionDatasetFinished can match the updater's layer name against them.
     */
    private List<VersionRegisterInfo> versions;

    private UpdateTask updateTask;
    /**
     * Starts true and is only ever set to false by a failure in the run, a failed layer record or
     * failed history bookkeeping; nothing sets it back to true.
     */
    private boolean success = true;

    @Override
    public void execute(UpdateTask updateTask) {
        // The user is read on the calling thread because a thread-local value is not visible on
        // the pool thread that runs the task.
        LoginUserInfo loginUserInfo = ThreadLocalUtil.getCurrentUser();
        executor.execute(
                () -> {
                    if (loginUserInfo != null) {
                        ThreadLocalUtil.addCurrentUser(loginUserInfo);
                    }
                    try {
                        doExecute(updateTask);
                    } finally {
                        if (loginUserInfo != null) {
                            // Removing the user keeps a reused pool thread from carrying it into
                            // the next job it runs.
                            ThreadLocalUtil.removeUser();
                        }
                    }
                }
        );
    }

    private void doExecute(UpdateTask updateTask) {
        this.updateTask = updateTask;
        // Filled by progressCountChanged and used as the divisor when converting positions into
        // percentages.
        AtomicInteger totalCount = new AtomicInteger();
        // Holders are used so the lambdas below can read and replace values through effectively
        // final locals.
        AtomicReference<List<LayerUpdateLogRecord>> logRecords = new AtomicReference<>(new ArrayList<>());
        AtomicReference<SpatioTemporalDatasetInfo> curStDatasetInfo = new AtomicReference<>(new SpatioTemporalDatasetInfo());
        UpdateTaskTypeEnum taskTypeEnum = UpdateTaskTypeEnum.getByValue(updateTask.getTaskType());
        // A non-Register task returns before the try block, so its status, times and log are left
        // untouched.
        if (taskTypeEnum != UpdateTaskTypeEnum.Register) {
            return;
        }
        try {
            //开始
            updateTask.setStatus(TaskStatusEnum.Processing.getValue());
            updateTask.setStartTime(new Date());
            updateTask.setEndTime(null);
            // Persisting here makes the processing status visible while the task runs; the end
            // time is cleared in case the row kept one from an earlier run.
            updateTaskDao.updateByPrimaryKey(updateTask);

            //1、解析业务参数
            String taskParameter = updateTask.getParam();
            RegisterTaskParameter registerTaskParameter = JSON.parseObject(taskParameter, RegisterTaskParameter.class);

            //2、创建历史版本数据注册执行器
            DataUpdater dataUpdater = DataUpdaterFactory.createHistoryVersion();
            completeUpdater(registerTaskParameter, dataUpdater);
            // The first layer is current until layerUpdateChanged replaces it; if getLayers kept
            // no layers, get(0) throws and the catch below fails the task.
            curStDatasetInfo.set(dataUpdater.getLayers().get(0));

            //3、手动传入几个必须的事件
            dataUpdater.progressMessageChanged = msg -> insertUpdateTaskLog(curStDatasetInfo.get().getTargetLayerName(), msg);
            dataUpdater.progressCountChanged = totalCount::set;
            dataUpdater.progressPositionChanged = value -> {
                //更新任务进度
                updateTask.setProgress(value.intValue() * 100 / totalCount.get());
                updateTaskDao.updateByPrimaryKey(updateTask);
            };
            dataUpdater.layerUpdateChanged = curStDatasetInfo::set;
            // Only the history-version updater has the createVersionDatasetFinished hook, so the
            // cast is guarded.
            if (dataUpdater instanceof GarralinDataUpdaterHistoryVer) {
                GarralinDataUpdaterHistoryVer historyVerUpdater = (GarralinDataUpdaterHistoryVer) dataUpdater;
                historyVerUpdater.createVersionDatasetFinished = this::createVersionDatasetFinished;
            }
            // Each record is kept for the task's final JSON log before the per-layer service step
            // runs.
            dataUpdater.layerUpdateFinished = (info, logRecord) -> {
                logRecords.get().add(logRecord);
                this.layerUpdateFinished(info, logRecord);
            };

            //5、执行注册
            dataUpdater.run();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any exception from setup or the run fails the whole task, and its message is logged
            // under the task's own name.
            success = false;
            UpdateTaskLog taskLog = new UpdateTaskLog();
            taskLog.setTaskId(updateTask.getId());
            taskLog.setTime(new Date());
            taskLog.setLayerName(updateTask.getName());
            taskLog.setContent(e.getMessage());
            updateTaskLogDao.insert(taskLog);
        } finally {
            if (workspace != null) {
                workspace.close();
            }
            updateTask.setSucceed(success ? 1 : 0);
            updateTask.setStatus(success
                    ? TaskStatusEnum.FinishedSuccessed.getValue()
                    : TaskStatusEnum.FinishedFailed.getValue());
            updateTask.setEndTime(new Date());
            // The collected layer records are serialized into the task row even when the task
            // failed, so partial results are kept.
            updateTask.setLog(JSONObject.toJSONString(logRecords.get()));
            updateTaskDao.updateByPrimaryKey(updateTask);
        }
    }

    /**
     * Fills versions and opens the workspace before giving the updater its target key and layers;
     * getLayers depends on both being set here first.
     */
    private void completeUpdater(RegisterTaskParameter registerTaskParameter, DataUpdater dataUpdater) {
        versions = new ArrayList<>();
        dataSourceDTO = geoDatabaseService.getDatabaseDetail(registerTaskParameter.getDsKey());
        workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        for (VersionRegisterInfo info : registerTaskParameter.getRegisterInfos()) {
            // The register info arrives with a feature class id, which is resolved to the key
            // row's id so later steps can look the key info up by primary key.
            LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByFeatureClassId(info.getObjectClassId());
            info.setVersionKey(keyInfo.getId());
            //给入库图层名称添加一个“时间戳”，入库图层名称_版本名称_yyyyMM
            info.setLayerName(String.format("%s_%s_%s", info.getLayerName(), info.getVersionName(), format.format(info.getRegisterTime())));

            // The name is made unique per version and month, e.g. layer roads with version v2
            // becomes roads_v2_ followed by the six-digit year and month of the register time.
            versions.add(info);
        }

        //1、校验参数
        if (versions.size() > 0) {
            //目标分有图层
            dataUpdater.setTargetDbKey(registerTaskParameter.getDsKey());
            //构造数据更新层信息
            dataUpdater.setLayers(getLayers(versions));
        } else {
            // An empty register list fails the task through doExecute's catch before the updater
            // is given any layers.
            throw new RuntimeException("版本注册参数异常！");
        }
    }

    /**
     * Builds one updater layer per version whose source feature class opens in the workspace; the
     * others are dropped without a log entry, so the result can be shorter than versions.
     */
    private List<SpatioTemporalDatasetInfo> getLayers(List<VersionRegisterInfo> versions) {
        List<SpatioTemporalDatasetInfo> spatioTemporalDatasetInfos = new ArrayList<>();

        for (VersionRegisterInfo info : versions) {
            SpatioTemporalDatasetInfo stInfo = new SpatioTemporalDatasetInfo();
            stInfo.setIsCheck(false);

            //1、获取业务表名、数据集名
            LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByPrimaryKey(info.getVersionKey());
            stInfo.setSourceLayerName(keyInfo.getLayerName());
            // The key row's version info JSON supplies the current dataset name that the versioned
            // dataset name is built from.
            VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);
            String sourceDatasetName = versionDatasetInfo.getDatasetNameNow();
            // For example, current dataset base and version v2 give a target dataset base_v2, the
            // same name createVersionDatasetFinished later opens.
            stInfo.setTargetDatasetName(String.format("%s_%s", sourceDatasetName, info.getVersionName()));
            stInfo.setTargetLayerName(info.getLayerName());

            //数据表路径（如 public.cj）此处提取出target的layerId，用于统一服务管理 创建矢量服务
            String fullName = info.getLayerName().contains(".") ? info.getLayerName() : ("public." + info.getLayerName());
            // This id is what layerUpdateFinished passes to the render index service when it
            // creates the vector service.
            String targetLayerId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(), DatasetTypeEnum.FeatureClass, fullName);
            stInfo.setTargetLayerId(targetLayerId);

            // Records are matched through the GUID field constant while the layer is registered.
            stInfo.setUniqueField(UpdateFieldConstant.ST_FIELD_GUID);
            stInfo.setTime(info.getRegisterTime());

            //2、查询数据类型
            IFeatureClass sourceFc = workspace.openFeatureClass(stInfo.getSourceLayerName());
            if (sourceFc != null) {
                stInfo.setDatasetObj(sourceFc);
                spatioTemporalDatasetInfos.add(stInfo);
            }
        }

        return spatioTemporalDatasetInfos;
    }

    /**
     * Called by the history-version updater once a versioned layer has been created; it records a
     * history row for the matching version and marks the task failed on exception without stopping
     * the other layers.
     */
    private void createVersionDatasetFinished(String versionLayerName) {
        try {
            VersionRegisterInfo version = ListUtil.find(versions, f -> f.getLayerName().equals(versionLayerName));
            if (version == null) {
                return;
            }
            LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByPrimaryKey(version.getVersionKey());
            VersionDatasetInfo versionDatasetInfo = JSONObject.parseObject(keyInfo.getVersionInfo(), VersionDatasetInfo.class);
            // The dataset name follows the same datasetNameNow_versionName pattern as the target
            // dataset name set in getLayers.
            String versionDatasetName = versionDatasetInfo.getDatasetNameNow() + "_" + version.getVersionName();
            IFeatureDataset dataset = workspace.openFeatureDataset(versionDatasetName);
            if (dataset == null) {
                insertUpdateTaskLog(versionLayerName, String.format("写入业务表记录时发生异常，数据集%s不存在。", versionLayerName));
                return;
            }
            // The new layer is searched for among the dataset's subsets by the suffixed layer
            // name.
            IGeoDataset geoDataset = ListUtil.find(dataset.getSubsets(), f -> f.getName().equals(version.getLayerName()));

            /**--------- 数据集ID生成 -----------------*/
            if (geoDataset != null) {
                String datasetId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(), DatasetTypeEnum.FeatureClass, version.getLayerName().contains(".") ? version.getLayerName() : "public." + version.getLayerName());
                // The version's object class id is replaced by the new layer's dataset id; if the
                // layer is not found, the id set from the request is kept.
                version.setObjectClassId(datasetId);
            }

            // An insert that affects no rows is logged but does not change the success flag.
            if (versionHistoryInfoDao.insert(getHistoryInfo(version)) < 1) {
                insertUpdateTaskLog(versionLayerName, String.format("%s写入业务表记录失败。", versionLayerName));
            }
        } catch (Exception e) {
            // Errors are logged and fail the task, but bookkeeping for one version does not abort
            // registration of the rest.
            e.printStackTrace();
            success = false;
            insertUpdateTaskLog(versionLayerName, String.format("%s写入业务表记录失败。", versionLayerName));
        }
    }

    /**
     * Reads the updateTask field, so it is only usable once doExecute has set it.
     */
    private void insertUpdateTaskLog(String layerName, String msg) {
        UpdateTaskLog taskLog = new UpdateTaskLog();
        taskLog.setTaskId(updateTask.getId());
        taskLog.setTime(new Date());
        taskLog.setLayerName(layerName);
        taskLog.setContent(msg);
        updateTaskLogDao.insert(taskLog);
    }

    /**
     * The register time becomes the history start time, and the dataset id is whatever object
     * class id createVersionDatasetFinished left on the version.
     */
    private VersionHistoryInfo getHistoryInfo(VersionRegisterInfo registerInfo) {
        VersionHistoryInfo version = new VersionHistoryInfo();
        version.setVersionKey(registerInfo.getVersionKey());
        version.setVersionName(registerInfo.getVersionName());
        version.setLayerName(registerInfo.getLayerName());
        version.setVersionAliasName(registerInfo.getVersionAliasName());
        version.setStartTime(registerInfo.getRegisterTime());
        version.setDescription(registerInfo.getDescription());
        version.setDatasetId(registerInfo.getObjectClassId());
        return version;
    }

    /**
     * A failed layer record fails the task and creates no service; a successful one gets a vector
     * render index on its target layer id.
     */
    private void layerUpdateFinished(SpatioTemporalDatasetInfo info, LayerUpdateLogRecord logRecord) {
        try {
            if (!logRecord.getSuccess()) {
                success = false;
            } else {
                //服务名称,将getTargetLayerName转换成拼音，中文不会创建服务成功
                String serviceName = PinyinUtil.convertToPinYin(info.getTargetLayerName()).toLowerCase(Locale.ROOT);
                if (serviceName.length() > 60) {
                    serviceName = serviceName.substring(0, 60);
                }

                //目标服务
                VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                serviceCreateDTO.setServiceName(serviceName);
                serviceCreateDTO.setDatasetId(info.getTargetLayerId());
                renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            }
        } catch (Exception e) {
            // An error while creating the service is logged under the record's layer name but
            // leaves the success flag unchanged.
            UpdateTaskLog taskLog = new UpdateTaskLog();
            taskLog.setTaskId(updateTask.getId());
            taskLog.setTime(new Date());
            taskLog.setLayerName(logRecord.getTarLayerName());
            taskLog.setContent(e.getMessage());
            updateTaskLogDao.insert(taskLog);
        }
    }
}
