/*
 * execute only queues run on a pooled thread. run claims the task with a conditional
 * Waitting-to-Processing update, checks the schema, calls runUnit for each unit not yet succeeded,
 * and sets the final status in finally. runUnit opens the import record, calls copyVector (one
 * copyFeatureClass per feature class) and inputMeta, then closes the record. Every task status
 * change is conditional on the current status, and the task is reread before each unit, so a stop
 * written by another request is kept and halts the loop between units.
 */
package com.garralin.webstore.input.manager;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.webstore.datamodel.entity.InputSpatialData;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpPluginDao;
import com.garralin.webstore.input.dao.ImpSchemaDao;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskLogDao;
import com.garralin.webstore.input.dao.ImpTaskUnitDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskDTO;
import com.garralin.webstore.input.dto.ImpTaskDataResultDTO;
import com.garralin.webstore.input.dto.ImpTaskItemDTO;
import com.garralin.webstore.input.dto.ImpTaskLogDTO;
import com.garralin.webstore.input.entity.ImpPlugin;
import com.garralin.webstore.update.util.CopyFeatureHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Runs import tasks on the "threadPoolTaskExecutorData" pool. Per unit (one file geodatabase named
 * after its frame): the import record is opened, the feature classes are copied into the target
 * feature classes of the same name (vector plugin), the metadata of FRAME.txt beside the .gdb is
 * written, and the record is closed. Task, unit and data logs, progress and status are stored on
 * the way, and the task list cache is cleared on every change.
 */
@Component
public class ImpTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(ImpTaskExecutor.class);

    /** 方案参数：目标空间库 */
    public static final String PARAM_DS_KEY = "dsKey";
    /** 方案参数：目标要素数据集 */
    public static final String PARAM_FEATURE_DATASET = "featureDatasetName";
    /** 方案参数：元数据表 */
    public static final String PARAM_META_TABLE = "metaTableName";
    /** 方案参数：比例尺 */
    public static final String PARAM_SCALE = "scale";
    /** 方案参数：数据类型 */
    public static final String PARAM_DATA_TYPE = "dataType";
    /** 方案参数：跳过重复图幅 */
    public static final String PARAM_SKIP_REPEATED = "skipRepeated";

    /**
     * These are compared with Integer getters, which unboxes them, so statuses must be non-null
     * wherever they are compared.
     */
    private static final int SUCCESS = TaskStatusEnum.FinishedSuccessed.getValue();
    private static final int FAILED = TaskStatusEnum.FinishedFailed.getValue();
    private static final int PROCESSING = TaskStatusEnum.Processing.getValue();

    @Resource
    private ImpTaskDao impTaskDao;
    @Resource
    private ImpTaskUnitDao impTaskUnitDao;
    @Resource
    private ImpTaskDataDao impTaskDataDao;
    @Resource
    private ImpTaskLogDao impTaskLogDao;
    @Resource
    private ImpSchemaDao impSchemaDao;
    @Resource
    private ImpPluginDao impPluginDao;
    @Resource
    private InputSpatialDataService inputSpatialDataService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource(name = "caffeineCacheManager")
    private CacheManager cacheManager;

    /**
     * Returns at once; the task must already be Waitting.
     */
    public void execute(Long taskId) {
        // The pool bean is fetched on each call. execute returns once the work is handed over, and
        // what a saturated pool does depends on that bean's configuration.
        ThreadPoolTaskExecutor executor = SpringContextUtil.getBean("threadPoolTaskExecutorData", ThreadPoolTaskExecutor.class);
        executor.execute(() -> run(taskId));
    }

    private void run(Long taskId) {
        // If the task row is gone, the run ends without writing anything.
        ImpTaskDTO task = impTaskDao.selectByPrimaryKey(taskId);
        // A task stopped while it waited stays Stopped.
        if (task == null || !changeStatus(taskId, PROCESSING, TaskStatusEnum.Waitting.getValue())) {
            return;
        }
        // Start and end time are reset on every run, reruns included, and saved through
        // updateRunInfo, which leaves status alone.
        task.setStartTime(new Date());
        task.setEndTime(null);
        impTaskDao.updateRunInfo(task);
        clearCache();

        // Stays false on any exception, so a schema or plugin problem ends in FinishedFailed
        // unless the task was stopped meanwhile.
        boolean success = false;
        try {
            ImpSchemaDTO schema = impSchemaDao.selectByPrimaryKey(task.getSchemaId());
            // Spring's Assert throws IllegalArgumentException with this text. The catch below logs
            // it on the task, and the task fails.
            Assert.notNull(schema, "入库方案不存在");
            ImpPlugin plugin = impPluginDao.selectByPrimaryKey(schema.getPluginId());
            Assert.notNull(plugin, "入库插件不存在");
            // A schema without params gets an empty object, so the checks below report a missing
            // key instead of throwing a NullPointerException.
            JSONObject params = schema.getParams() == null ? new JSONObject() : schema.getParams();
            // Only dsKey and featureDatasetName are required. The other keys may be absent and
            // then read as null, or as false for skipRepeated.
            Assert.isTrue(StringUtil.isNotEmpty(params.getString(PARAM_DS_KEY)), "方案未设置目标空间库");
            Assert.isTrue(StringUtil.isNotEmpty(params.getString(PARAM_FEATURE_DATASET)), "方案未设置目标要素数据集");

            // A rerun takes up the units that have not succeeded yet.
            List<ImpTaskItemDTO> units = impTaskUnitDao.selectByTaskId(taskId, null, null);
            // Every unit that is not FinishedSuccessed is retried, including failed ones and any
            // left in Processing.
            List<ImpTaskItemDTO> todo = ListUtil.findAll(units, u -> u.getStatus() != SUCCESS);
            int done = units.size() - todo.size();
            addLog(task, TaskItemTypeEnum.Task, task.getId(), task.getName(),
                    String.format("任务开始执行，共%d个单元待入库", todo.size()));
            for (ImpTaskItemDTO unit : todo) {
                // The task is reread before each unit, so a stop takes effect between units. The
                // unit in progress is finished first, and the break leads to finally.
                ImpTaskDTO current = impTaskDao.selectByPrimaryKey(taskId);
                if (current == null || current.getStatus() != PROCESSING) {
                    break;
                }
                runUnit(task, unit, params, Boolean.TRUE.equals(plugin.getOnlyMeta()));
                done++;
                // Progress divides by all units, not only the ones run now. With 10 units of which
                // 4 already succeeded, it goes 50, 60 … 100 as the other 6 are processed, whether
                // or not they succeed. The divisor is at least 1 inside the loop.
                task.setProgress(done * 100 / units.size());
                impTaskDao.updateRunInfo(task);
                clearCache();
            }
            // Success is decided from the stored unit statuses. A task with no units counts as
            // successful, while a unit that failed or was left unrun after a stop makes it fail.
            success = !impTaskUnitDao.selectStatusByTaskId(taskId).stream().anyMatch(s -> s != SUCCESS);
        } catch (Exception e) {
            // Failures outside a unit land here. Units already processed keep their own stored
            // status.
            log.error(e.getMessage(), e);
            addLog(task, TaskItemTypeEnum.Task, task.getId(), task.getName(), "任务执行异常：" + e.getMessage());
        } finally {
            // Runs on every path, a stop included, so the end time is always saved.
            task.setEndTime(new Date());
            impTaskDao.updateRunInfo(task);
            // Only a task still Processing gets its end status; a stopped one stays Stopped.
            String message = changeStatus(taskId, success ? SUCCESS : FAILED, PROCESSING)
                    ? (success ? "任务执行成功" : "任务执行失败") : "任务已停止";
            // The message follows the conditional update. If another request has set the task
            // Stopped, updateStatus matches no row, the status stays Stopped, and the log says the
            // task was stopped.
            addLog(task, TaskItemTypeEnum.Task, task.getId(), task.getName(), message);
            clearCache();
        }
    }

    /**
     * Runs one unit to FinishedSuccessed or FinishedFailed and logs at unit level. Exceptions from
     * the import are caught, so a bad unit fails alone and run moves on to the next unit.
     */
    private void runUnit(ImpTaskDTO task, ImpTaskItemDTO unit, JSONObject params, boolean onlyMeta) {
        unit.setStatus(PROCESSING);
        unit.setStartTime(new Date());
        unit.setEndTime(null);
        unit.setMessage(null);
        impTaskUnitDao.updateByPrimaryKey(unit);
        // The unit's earlier data results are deleted first, so after a rerun only this run's rows
        // remain.
        impTaskDataDao.deleteByUnitId(unit.getId());
        addLog(task, TaskItemTypeEnum.Unit, unit.getId(), unit.getName(), "开始入库");

        boolean success = false;
        String message;
        try {
            // The import record is identified by the unit name as frame number, together with the
            // target store, the dataset, the task's phase, and the schema's scale and data type.
            InputSpatialData inputInfo = new InputSpatialData();
            inputInfo.setMapNo(unit.getName());
            inputInfo.setDbKey(params.getString(PARAM_DS_KEY));
            inputInfo.setPhysicalDatasetName(params.getString(PARAM_FEATURE_DATASET));
            inputInfo.setYear(task.getDataPhase());
            inputInfo.setScale(params.getString(PARAM_SCALE));
            inputInfo.setDataType(params.getString(PARAM_DATA_TYPE));
            // Output holders filled by beginWriteInputInfo: whether the data may go in, and an
            // error text.
            RefObject<Boolean> dataCanInput = new RefObject<>();
            RefObject<String> errorMsg = new RefObject<>();
            if (!inputSpatialDataService.beginWriteInputInfo(inputInfo, params.getBooleanValue(PARAM_SKIP_REPEATED),
                    onlyMeta, dataCanInput, errorMsg)) {
                // The service refused the record, so the unit fails with the service's message.
                message = errorMsg.get();
            } else if (!Boolean.TRUE.equals(dataCanInput.get())) {
                // A repeated frame that the schema skips.
                success = true;
                message = errorMsg.get();
            } else {
                try {
                    boolean copied = onlyMeta || copyVector(task, unit, params);
                    // inputMeta runs before copied is tested, so metadata is still written after a
                    // failed copy, while onlyMeta skips copyVector entirely. The unit succeeds
                    // only if both parts did.
                    success = inputMeta(task, unit, inputInfo, params, onlyMeta) && copied;
                } finally {
                    // Once beginWriteInputInfo has succeeded, the record is closed here even if
                    // copying or metadata throws.
                    inputSpatialDataService.endWriteInputInfo(inputInfo);
                }
                message = success ? "入库成功" : "入库失败";
            }
        } catch (Exception e) {
            // The exception text becomes the unit message, and the status write below still runs.
            log.error(e.getMessage(), e);
            message = "入库异常：" + e.getMessage();
        }
        // Reached after every handled path, so the unit leaves Processing even when its import
        // threw.
        unit.setStatus(success ? SUCCESS : FAILED);
        unit.setEndTime(new Date());
        unit.setMessage(message);
        impTaskUnitDao.updateByPrimaryKey(unit);
        addLog(task, TaskItemTypeEnum.Unit, unit.getId(), unit.getName(), message);
    }

    /**
     * Copies every feature class of the unit's geodatabase into the feature class of the same name
     * in the target feature dataset, one data result each.
     */
    private boolean copyVector(ImpTaskDTO task, ImpTaskItemDTO unit, JSONObject params) {
        String datasetName = params.getString(PARAM_FEATURE_DATASET);
        IFeatureWorkspace srcWorkspace = null;
        IFeatureWorkspace targetWorkspace = null;
        try {
            // A null workspace is turned into an exception, which runUnit catches and records as
            // the unit message.
            srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(unit.getPath());
            if (srcWorkspace == null) {
                throw new RuntimeException("空间库[" + unit.getPath() + "]打开失败");
            }
            // Both workspaces are closed in finally, whichever step throws.
            targetWorkspace = geoDatabaseService.openGeoWorkspace(params.getString(PARAM_DS_KEY));
            IFeatureDataset targetDataset = targetWorkspace.openFeatureDataset(datasetName);
            if (targetDataset == null) {
                throw new RuntimeException("目标要素数据集[" + datasetName + "]不存在");
            }
            List<IGeoDataset> targets = targetDataset.getSubsets();
            boolean success = true;
            // Only feature classes are copied; other dataset kinds are skipped.
            for (IGeoDataset dataset : srcWorkspace.getDatasets()) {
                if (dataset instanceof IFeatureClass) {
                    // Matches on the part after the last dot, ignoring case: a source ROAD finds
                    // the target owner.road.
                    IGeoDataset target = ListUtil.find(targets, t -> shortName(t.getName()).equalsIgnoreCase(shortName(dataset.getName())));
                    // No match gives null, which copyFeatureClass records as a failed row instead
                    // of throwing.
                    IFeatureClass targetFc = target == null ? null : targetWorkspace.openFeatureClass(target.getName());
                    // &= still evaluates the copy after a failure, so every class is tried. The
                    // result is true only when all classes succeeded, and also when the source has
                    // none.
                    success &= copyFeatureClass(task, unit, (IFeatureClass) dataset, targetFc);
                }
            }
            return success;
        } finally {
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
    }

    /**
     * Copies one source class and always writes one data row with its logs. Returns whether that
     * row succeeded.
     */
    private boolean copyFeatureClass(ImpTaskDTO task, ImpTaskItemDTO unit, IFeatureClass srcFc, IFeatureClass targetFc) {
        ImpTaskDataResultDTO data = new ImpTaskDataResultDTO();
        data.setTaskId(task.getId());
        data.setUnitId(unit.getId());
        data.setUnitName(unit.getName());
        data.setName(srcFc.getName());
        List<String> errors = new ArrayList<>();
        if (targetFc == null) {
            data.setStatus(FAILED);
            data.setMessage(String.format("目标图层[%s]不存在", srcFc.getName()));
        } else {
            // The frame field links the features to the import record (see InputSpatialDataService.identifyMetaData).
            Map<String, Object> defaultValues = new HashMap<>(0);
            defaultValues.put("f_frame", unit.getName());
            // One timestamp is used for every feature of this class.
            defaultValues.put("f_importtime", new Date());
            VectorDataTransfer transfer = new VectorDataTransfer();
            transfer.setDefaultValues(defaultValues);
            // Blank messages are dropped. The rest become data logs after the row is inserted,
            // each taking data.getId() as its item id.
            transfer.setErrorCallback(msg -> {
                if (StringUtil.isNotEmpty(msg)) {
                    errors.add(msg);
                }
            });
            RefObject<IEnvelope> extent = new RefObject<>();
            TransferResult result = transfer.copyFeature(srcFc, targetFc, null, extent);
            // The stored extent of the target only grows, as in the update module.
            if (result.isSuccess() && extent.get() != null && !extent.get().isEmpty()) {
                CopyFeatureHelper.unionExtent(extent.get(), targetFc.getExtent());
                targetFc.changeExtent(extent.get());
            }
            data.setTotalCount((long) result.getTotalCount());
            data.setSuccessCount((long) result.getSuccessCount());
            data.setFailCount((long) result.getFailCount());
            data.setStatus(result.isSuccess() ? SUCCESS : FAILED);
            // For 120 features all copied, the message is 入库成功：共120个，成功120个，失败0个. On failure, the
            // copy's error message replaces the first part.
            data.setMessage(String.format("%s：共%s个，成功%s个，失败%s个", result.isSuccess() ? "入库成功" : result.getErrorMessage(),
                    data.getTotalCount(), data.getSuccessCount(), data.getFailCount()));
        }
        // Inserted for a missing target too, so each source class yields one row.
        impTaskDataDao.insert(data);
        for (String error : errors) {
            addLog(task, TaskItemTypeEnum.Data, data.getId(), data.getName(), error);
        }
        addLog(task, TaskItemTypeEnum.Data, data.getId(), data.getName(), data.getMessage());
        return data.getStatus() == SUCCESS;
    }

    /**
     * Writes the key=value lines of FRAME.txt beside the .gdb into the schema's metadata table. The
     * metadata plugin needs both; the vector plugin writes metadata only when it has both.
     */
    private boolean inputMeta(ImpTaskDTO task, ImpTaskItemDTO unit, InputSpatialData inputInfo, JSONObject params,
                              boolean onlyMeta) throws IOException {
        // The metadata file is the unit name plus .txt in the folder holding the geodatabase. For
        // example, unit F01 at /upload/a/F01.gdb reads /upload/a/F01.txt.
        File metaFile = new File(new File(unit.getPath()).getParentFile(), unit.getName() + ".txt");
        String metaTableName = params.getString(PARAM_META_TABLE);
        // If the file or the table name is missing, a metadata-only plugin fails the unit with a
        // logged reason. The vector plugin instead skips metadata and returns true.
        if (!metaFile.isFile() || StringUtil.isEmptyOrWhiteSpace(metaTableName)) {
            if (onlyMeta) {
                addLog(task, TaskItemTypeEnum.Unit, unit.getId(), unit.getName(),
                        metaFile.isFile() ? "方案未设置元数据表" : "元数据文件[" + metaFile.getName() + "]不存在");
            }
            return !onlyMeta;
        }
        // Keeps the file's key order; a repeated key keeps its last value.
        Map<String, String> metaData = new LinkedHashMap<>();
        // The file is read as UTF-8. Other encodings may throw MalformedInputException, an
        // IOException that runUnit catches.
        for (String line : Files.readAllLines(metaFile.toPath(), StandardCharsets.UTF_8)) {
            int index = line.indexOf('=');
            // Only the first = splits the line, so a=b=c gives key a and value b=c. Lines with no
            // = or starting with = are skipped.
            if (index > 0) {
                metaData.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        inputSpatialDataService.inputMetaData(inputInfo, metaTableName, metaData);
        addLog(task, TaskItemTypeEnum.Unit, unit.getId(), unit.getName(), String.format("元数据入库成功，共%d项", metaData.size()));
        return true;
    }

    private boolean changeStatus(Long taskId, int status, int fromStatus) {
        // True when the row was in fromStatus and has moved. False means the task was in another
        // state, such as Stopped or deleted, and nothing changed.
        return impTaskDao.updateStatus(taskId, status, Collections.singletonList(fromStatus)) > 0;
    }

    /**
     * One insert per call, each with its own timestamp. taskId is set at every level, so logs can
     * be removed per task.
     */
    private void addLog(ImpTaskDTO task, TaskItemTypeEnum type, Long itemId, String itemName, String content) {
        ImpTaskLogDTO taskLog = new ImpTaskLogDTO();
        taskLog.setTaskId(task.getId());
        taskLog.setItemType(type.getValue());
        taskLog.setItemId(itemId);
        taskLog.setItemName(itemName);
        taskLog.setContent(content);
        taskLog.setCreateTime(new Date());
        impTaskLogDao.insert(taskLog);
    }

    /**
     * Self-invocation and background threads bypass the @CacheEvict proxy, so the runner clears the
     * task list cache itself.
     */
    private void clearCache() {
        // The whole cache is cleared, not one key. If the manager has no cache of this name,
        // nothing happens.
        Cache cache = cacheManager.getCache("importTaskCache");
        if (cache != null) {
            cache.clear();
        }
    }

    private static String shortName(String name) {
        // Returns the text after the last dot, or the whole name when there is none, since
        // lastIndexOf gives -1 and substring(0) keeps everything. For example, owner.ROAD gives
        // ROAD.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
