/*
 * Runs one export task in the background. execute clears any earlier stop flag and queues run on
 * the data pool. run walks the units in id order and passes each unit's data rows to exportData.
 * exportData copies the matching features into a feature class, which createTargetFeatureClass
 * builds on first use with the fields from getFieldMappings. Each step writes its state back
 * through the DAOs and a log row through writeLog, and task state goes through saveTask so the
 * cached task list is cleared. The static STOP_REQUESTS set is what a request thread calling
 * requestStop and the pool thread polling it share.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateFieldDTO;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.constant.TaskStatusEnum;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Runs one extraction task on the data thread pool. Each unit gets a local file geodatabase
 * export/TASKID/UNIT.gdb under the output root; each data row of the unit copies the features of
 * its dataset that meet its condition and intersect the unit into the feature class named by its
 * target name. A stop request takes effect before the next data row.
 */
public class ExportTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ExportTaskExecutor.class);

    /**
     * Text written to the level column of each log row: info for normal steps, error for failures.
     */
    private static final String LEVEL_INFO = "一般";
    private static final String LEVEL_ERROR = "错误";

    /**
     * Ids of the tasks asked to stop; the runner drops its id when it ends.
     */
    private static final Set<Integer> STOP_REQUESTS = ConcurrentHashMap.newKeySet();

    /**
     * Looked up through SpringContextUtil when the object is built, because the service creates
     * executors with new instead of injecting them.
     */
    private final ExportTaskDao taskDao = SpringContextUtil.getBean(ExportTaskDao.class);
    private final ExportTaskUnitDao unitDao = SpringContextUtil.getBean(ExportTaskUnitDao.class);
    private final ExportTaskDataDao dataDao = SpringContextUtil.getBean(ExportTaskDataDao.class);
    private final ExportTaskLogDao logDao = SpringContextUtil.getBean(ExportTaskLogDao.class);
    private final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    /**
     * The pool named threadPoolTaskExecutorData decides how many runs go at once and how many
     * wait.
     */
    private final ThreadPoolTaskExecutor executor = SpringContextUtil.getBean("threadPoolTaskExecutorData", ThreadPoolTaskExecutor.class);
    /**
     * Used only by saveTask, to clear the exportTaskCache that the service's list method fills.
     */
    private final CacheManager cacheManager = SpringContextUtil.getBean("caffeineCacheManager", CacheManager.class);

    /**
     * The task's output folder: export/TASKID under the output root.
     */
    public static Path getOutputFolder(Integer taskId) {
        // For task 42 this is export/42 under the output root. The service deletes this folder
        // before each run and on delete, and zips it for download.
        return OutputPathConfig.getOutputPath().resolve("export").resolve(String.valueOf(taskId));
    }

    /**
     * Only adds the id to the set. A row that is already being copied finishes first, and the flag
     * is removed when the run ends or at the next execute.
     */
    public static void requestStop(Integer taskId) {
        STOP_REQUESTS.add(taskId);
    }

    /**
     * Returns once run is queued. The caller has already stored Waitting, and run switches the
     * task to Processing when a pool thread picks it up.
     */
    public void execute(ExportTask task) {
        // A stop asked for an earlier run must not end this one.
        STOP_REQUESTS.remove(task.getId());
        // The flag is cleared before queueing rather than inside run, so a stop asked while the
        // task is still waiting in the pool is kept and ends the run at its first unit check.
        executor.execute(() -> run(task));
    }

    private void run(ExportTask task) {
        Integer taskId = task.getId();
        // failed gathers unit failures across the loop. stopped is set by either stop check, and
        // once true it wins over failed in every status chosen below.
        boolean failed = false;
        boolean stopped = false;
        try {
            task.setStatus(TaskStatusEnum.Processing.getValue());
            task.setProgress(0);
            task.setStartTime(new Date());
            task.setEndTime(null);
            saveTask(task);
            writeLog(taskId, null, null, TaskItemTypeEnum.Task, LEVEL_INFO, String.format("任务[%s]开始提取", task.getName()));

            // Loaded without a status or keyword filter so every unit of the task is run.
            List<ExportTaskUnit> units = unitDao.selectByTaskId(taskId, null, null);
            // All data rows are read once and grouped by unit id, so the unit loop needs no query
            // of its own.
            Map<Integer, List<ExportTaskData>> unitData = dataDao.selectByTaskId(taskId).stream()
                    .collect(Collectors.groupingBy(ExportTaskData::getUnitId));
            // total counts data rows, not units, so progress moves once per layer copied; 3 units
            // of 2 layers each give a total of 6.
            int total = unitData.values().stream().mapToInt(List::size).sum();
            int done = 0;
            for (ExportTaskUnit unit : units) {
                // A stop seen here leaves this unit and all later units in the state execute reset
                // them to.
                if (STOP_REQUESTS.contains(taskId)) {
                    stopped = true;
                    break;
                }
                // The unit count starts at zero because each row's count is added to it below.
                unit.setStatus(TaskStatusEnum.Processing.getValue());
                unit.setFeatureCount(0);
                unit.setStartTime(new Date());
                unitDao.updateState(unit);
                writeLog(taskId, unit.getId(), null, TaskItemTypeEnum.Unit, LEVEL_INFO, String.format("单元[%s]开始提取", unit.getName()));

                boolean unitFailed = false;
                IFeatureWorkspace gdb = null;
                try {
                    // Unit names become file names such as A01.gdb or range.gdb. addTask drops
                    // duplicate frames, so two units of one task cannot share a file.
                    String gdbPath = getOutputFolder(taskId).resolve(unit.getName() + ".gdb").toString();
                    gdb = WorkspaceUtil.createLocalFileGeodatabase(gdbPath);
                    // A null result is turned into an exception so the catch marks the unit failed
                    // and logs the path.
                    if (gdb == null) {
                        throw new RuntimeException("本地文件空间库创建失败：" + gdbPath);
                    }
                    // Parsed once per unit and reused as the spatial filter of every row in it.
                    IGeometry unitGeometry = GeometryFunc.createGeometry(unit.getGeometry());
                    // A unit with no data rows still gets an empty geodatabase and ends
                    // FinishedSuccessed with 0 features.
                    for (ExportTaskData data : unitData.getOrDefault(unit.getId(), new ArrayList<>())) {
                        if (STOP_REQUESTS.contains(taskId)) {
                            stopped = true;
                            break;
                        }
                        // A failed row marks the unit failed, but the loop goes on with the unit's
                        // other rows.
                        if (!exportData(gdb, unitGeometry, data)) {
                            unitFailed = true;
                        }
                        // exportData stores the count of features written even when the row fails,
                        // so a row that failed after 40 inserts still adds 40 here.
                        unit.setFeatureCount(unit.getFeatureCount() + data.getFeatureCount());
                        done++;
                        // Integer division rounds down: after 4 of 6 rows the progress is 66.
                        // total cannot be 0 here, because the loop body runs only when rows exist.
                        task.setProgress(done * 100 / total);
                        saveTask(task);
                    }
                } catch (Exception e) {
                    // Reached when the geodatabase or the unit geometry cannot be made; rows not
                    // yet reached keep their reset state.
                    unitFailed = true;
                    log.error(String.format("提取任务[%s]单元[%s]失败", taskId, unit.getName()), e);
                    writeLog(taskId, unit.getId(), null, TaskItemTypeEnum.Unit, LEVEL_ERROR, String.format("单元[%s]提取失败：%s", unit.getName(), e.getMessage()));
                } finally {
                    // Closed even after a failure, and before the unit's final state is written.
                    if (gdb != null) {
                        gdb.close();
                    }
                }
                // One failed unit makes the task FinishedFailed at the end, unless the run was
                // stopped.
                failed = failed || unitFailed;
                // Stopped wins over failed, so a unit stopped part way is marked Stopped even if
                // one of its rows already failed.
                unit.setStatus((stopped ? TaskStatusEnum.Stopped : unitFailed ? TaskStatusEnum.FinishedFailed : TaskStatusEnum.FinishedSuccessed).getValue());
                unit.setEndTime(new Date());
                unitDao.updateState(unit);
                writeLog(taskId, unit.getId(), null, TaskItemTypeEnum.Unit, unitFailed ? LEVEL_ERROR : LEVEL_INFO,
                        String.format("单元[%s]%s，提取要素%d个", unit.getName(), TaskStatusEnum.getByValue(unit.getStatus()).getDesc(), unit.getFeatureCount()));
                // Ends the unit loop only after the stopped unit's state has been written.
                if (stopped) {
                    break;
                }
            }
            task.setStatus((stopped ? TaskStatusEnum.Stopped : failed ? TaskStatusEnum.FinishedFailed : TaskStatusEnum.FinishedSuccessed).getValue());
            // A stopped task keeps the progress of its last finished row, for example 66.
            if (!stopped) {
                task.setProgress(100);
            }
        } catch (Exception e) {
            log.error(String.format("提取任务[%s]失败", taskId), e);
            // Progress is left where it was, and the exception message goes into the task log.
            task.setStatus(TaskStatusEnum.FinishedFailed.getValue());
            writeLog(taskId, null, null, TaskItemTypeEnum.Task, LEVEL_ERROR, "任务提取失败：" + e.getMessage());
        } finally {
            // Dropping the flag here keeps a stop asked during this run from staying in the static
            // set after the run.
            STOP_REQUESTS.remove(taskId);
            task.setEndTime(new Date());
            saveTask(task);
            // Only FinishedFailed is logged at the error level; Stopped and FinishedSuccessed are
            // logged as info.
            writeLog(taskId, null, null, TaskItemTypeEnum.Task,
                    task.getStatus() == TaskStatusEnum.FinishedFailed.getValue() ? LEVEL_ERROR : LEVEL_INFO,
                    String.format("任务[%s]%s", task.getName(), TaskStatusEnum.getByValue(task.getStatus()).getDesc()));
        }
    }

    /**
     * Copies one template layer into the unit's geodatabase and records the outcome on the row.
     * Answers whether it succeeded.
     */
    private boolean exportData(IFeatureWorkspace gdb, IGeometry unitGeometry, ExportTaskData data) {
        // Processing is stored before any work so the results view shows which row is being
        // copied.
        data.setStatus(TaskStatusEnum.Processing.getValue());
        data.setFeatureCount(0);
        data.setMessage(null);
        data.setStartTime(new Date());
        dataDao.updateState(data);

        // Declared outside the try so that a failed row still reports how many features it wrote.
        int count = 0;
        IFeatureWorkspace workspace = null;
        IFeatureCursor searchCursor = null;
        IFeatureCursor insertCursor = null;
        try {
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(data.getDatasetId());
            workspace = geoDatabaseService.openGeoWorkspace(nameInfo.getDsKey());
            // A missing workspace and a missing feature class both end in the same exception.
            IFeatureClass srcFc = workspace == null ? null : workspace.openFeatureClass(nameInfo.getName());
            if (srcFc == null) {
                throw new RuntimeException("数据集打开失败：" + data.getDatasetId());
            }
            // Mappings are resolved against the source class, so a layer without stored mappings
            // copies every attribute field under its own name.
            List<ExtractTemplateFieldDTO> mappings = getFieldMappings(srcFc, data);
            // The class already exists when two layers of the unit share a target name; the row
            // then appends to it and keeps the fields made by the first row.
            IFeatureClass trgFc = gdb.openFeatureClass(data.getTargetName());
            if (trgFc == null) {
                trgFc = createTargetFeatureClass(gdb, srcFc, data.getTargetName(), mappings);
            }
            // Pairs of source and target field indexes whose values are copied.
            List<int[]> fieldIndexes = new ArrayList<>();
            // A pair is kept only when the source field exists and the target field exists and is
            // neither the object id nor the shape; other mappings are skipped without error.
            for (ExtractTemplateFieldDTO mapping : mappings) {
                int srcIndex = srcFc.getFields().findFieldIndex(mapping.getSrcFieldName());
                int trgIndex = trgFc.getFields().findFieldIndex(mapping.getTargetFieldName());
                if (srcIndex >= 0 && trgIndex >= 0 && isAttributeField(trgFc.getFields().getField(trgIndex))) {
                    fieldIndexes.add(new int[]{srcIndex, trgIndex});
                }
            }

            // A feature only has to intersect the unit polygon, and its geometry is copied whole,
            // as it is.
            ISpatialFilter filter = new SpatialQueryFilter();
            filter.setGeometry(unitGeometry);
            filter.setSpatialRels(new SpatialRelationType[]{SpatialRelationType.Intersects});
            // An empty condition adds no where clause, so only the spatial test applies.
            if (StringUtil.isNotEmpty(data.getFilterCondition())) {
                filter.setWhereClause(data.getFilterCondition());
            }
            searchCursor = srcFc.searchFeature(filter);
            insertCursor = trgFc.insertFeature();
            IFeature feature;
            // A null search cursor counts as no features, and the row then succeeds with 0.
            while (searchCursor != null && (feature = searchCursor.nextFeature()) != null) {
                // Fields not listed in fieldIndexes keep whatever a new feature holds.
                IFeature buffer = trgFc.createFeature();
                buffer.setGeometry(feature.getGeometry());
                for (int[] pair : fieldIndexes) {
                    buffer.setValue(pair[1], feature.getValue(pair[0]));
                }
                // A refused insert ends the row; features inserted before it stay in the target
                // class and in count.
                if (!insertCursor.insertFeature(buffer)) {
                    throw new RuntimeException(String.format("要素[%s]写入失败", feature.getObjectId()));
                }
                count++;
            }
            data.setStatus(TaskStatusEnum.FinishedSuccessed.getValue());
            data.setMessage(String.format("提取要素%d个", count));
        } catch (Exception e) {
            log.error(String.format("提取数据[%s]失败", data.getDatasetId()), e);
            // The exception message is stored next to the partial count for the results view and
            // the log.
            data.setStatus(TaskStatusEnum.FinishedFailed.getValue());
            data.setMessage(String.format("提取失败（已写入要素%d个）：%s", count, e.getMessage()));
        } finally {
            // The cursors and the source workspace are released here even on failure; run owns and
            // closes the unit geodatabase.
            if (searchCursor != null) {
                searchCursor.release();
            }
            if (insertCursor != null) {
                insertCursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }
        // Read after the finally block from the status that the try or the catch set.
        boolean success = data.getStatus() == TaskStatusEnum.FinishedSuccessed.getValue();
        // Set here rather than in the try so failed rows keep their partial count for run to add
        // to the unit.
        data.setFeatureCount(count);
        data.setEndTime(new Date());
        dataDao.updateState(data);
        // The log carries all three ids so it can be filtered by task, unit or row.
        writeLog(data.getTaskId(), data.getUnitId(), data.getId(), TaskItemTypeEnum.Data, success ? LEVEL_INFO : LEVEL_ERROR,
                String.format("图层[%s]%s", data.getTargetName(), data.getMessage()));
        return success;
    }

    /**
     * The template's mappings, a blank target name meaning the source name; without mappings every
     * attribute field of the source under its own name.
     */
    private List<ExtractTemplateFieldDTO> getFieldMappings(IFeatureClass srcFc, ExportTaskData data) {
        List<ExtractTemplateFieldDTO> result = new ArrayList<>();
        List<ExtractTemplateFieldDTO> mappings = StringUtil.isNotEmpty(data.getFieldsMapping())
                ? JSONArray.parseArray(data.getFieldsMapping(), ExtractTemplateFieldDTO.class) : null;
        // A null or empty JSON text, or an empty array, means copy all: every field except object
        // id and shape, each under its own name.
        if (mappings == null || mappings.isEmpty()) {
            for (IField field : srcFc.getFields()) {
                if (isAttributeField(field)) {
                    result.add(buildMapping(field.getName(), field.getName()));
                }
            }
            return result;
        }
        for (ExtractTemplateFieldDTO mapping : mappings) {
            // Entries without a source name are dropped; whether the source field exists is
            // checked later against the class.
            if (StringUtil.isNotEmpty(mapping.getSrcFieldName())) {
                // Source NAME with a blank target becomes NAME to NAME.
                String targetName = StringUtil.isEmptyOrWhiteSpace(mapping.getTargetFieldName()) ? mapping.getSrcFieldName() : mapping.getTargetFieldName();
                result.add(buildMapping(mapping.getSrcFieldName(), targetName));
            }
        }
        return result;
    }

    /**
     * Creates the target feature class with the source's object id and shape fields and one field per
     * mapping (a copy of the source field under the target name). Unknown source fields are left out.
     */
    private IFeatureClass createTargetFeatureClass(IFeatureWorkspace gdb, IFeatureClass srcFc, String name, List<ExtractTemplateFieldDTO> mappings) {
        IFields srcFields = srcFc.getFields();
        IFields fields = new Fields();
        // The object id and shape fields are cloned first under their source names.
        for (IField field : srcFields) {
            if (!isAttributeField(field)) {
                fields.addField(field.clone());
            }
        }
        for (ExtractTemplateFieldDTO mapping : mappings) {
            int srcIndex = srcFields.findFieldIndex(mapping.getSrcFieldName());
            // A mapping whose source field is missing, or is the object id or shape field, adds
            // nothing.
            if (srcIndex < 0 || !isAttributeField(srcFields.getField(srcIndex))) {
                continue;
            }
            IField field = srcFields.getField(srcIndex).clone();
            field.setName(mapping.getTargetFieldName());
            // When two mappings share a target name the first one wins: A to X and then B to X
            // give one field X cloned from A.
            if (fields.findFieldIndex(field.getName()) < 0) {
                fields.addField(field);
            }
        }
        // The feature type and shape field name come from the source because the geometries are
        // copied unchanged.
        IFeatureClass featureClass = gdb.createFeatureClass(name, fields, srcFc.getFeatureType(), srcFc.getShapeFieldName(), "");
        if (featureClass == null) {
            throw new RuntimeException("要素类创建失败：" + name);
        }
        return featureClass;
    }

    /**
     * Object id and shape are the only field types kept out of the value copy.
     */
    private static boolean isAttributeField(IField field) {
        return field.getFieldType() != FieldType.OID && field.getFieldType() != FieldType.Shape;
    }

    /**
     * Used for the copy-all case and for filling in blank target names.
     */
    private static ExtractTemplateFieldDTO buildMapping(String srcName, String targetName) {
        ExtractTemplateFieldDTO mapping = new ExtractTemplateFieldDTO();
        mapping.setSrcFieldName(srcName);
        mapping.setTargetFieldName(targetName);
        return mapping;
    }

    /**
     * Writes the task's state and clears the task list cache, which holds the state too.
     */
    private void saveTask(ExportTask task) {
        taskDao.updateState(task);
        // A missing cache is skipped. clear drops every cached page and filter combination,
        // because any of them may show this task.
        Cache cache = cacheManager.getCache("exportTaskCache");
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Every row gets the current time, which both the log list and the Word export show.
     */
    private void writeLog(Integer taskId, Integer unitId, Integer dataId, TaskItemTypeEnum itemType, String level, String content) {
        ExportTaskLog taskLog = new ExportTaskLog();
        taskLog.setTaskId(taskId);
        taskLog.setUnitId(unitId);
        taskLog.setDataId(dataId);
        taskLog.setItemType(itemType.getValue());
        taskLog.setLevel(level);
        taskLog.setContent(content);
        taskLog.setCreateTime(new Date());
        logDao.insert(taskLog);
    }
}
