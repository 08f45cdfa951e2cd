/*
 * Creates export tasks from an extract template plus either frames of an index layer or a WKT
 * range, and manages their rows and output. addTask writes the task, its units and its data rows;
 * execute resets them and hands the task to a new ExportTaskExecutor; stop only raises that
 * executor's flag; delete removes rows from the leaves up and then the output folder. Queries are
 * paged by PageHelper, which pages the next mapper call on the same thread, so startPage must come
 * directly before the query it pages. The downloads write a Word log table or a zip of the output
 * folder straight into the current HTTP response.
 */
package com.garralin.webstore.export.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateLayerDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.datamodel.service.ExtractTemplateService;
import com.garralin.webstore.datamodel.service.IndexLayerService;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTaskTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.manager.ExportTaskExecutor;
import com.garralin.webstore.export.service.ExportTaskService;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A task stores one unit per frame (or one for the range) and one data row per unit and template
 * layer, so later edits of the template do not change it. Every change of a task clears the task
 * list cache; the runner clears it on each state change of a running task.
 */
@Service
public class ExportTaskServiceImpl implements ExportTaskService {

    /**
     * Name of the single unit of a task by range, and so of its geodatabase.
     */
    private static final String RANGE_UNIT_NAME = "range";

    @Resource
    private ExportTaskDao exportTaskDao;
    @Resource
    private ExportTaskUnitDao exportTaskUnitDao;
    @Resource
    private ExportTaskDataDao exportTaskDataDao;
    @Resource
    private ExportTaskLogDao exportTaskLogDao;

    @Resource
    private ExtractTemplateService extractTemplateService;
    @Resource
    private IndexLayerService indexLayerService;

    /**
     * Results are kept in exportTaskCache under the key customUserKeyGenerator builds, and each
     * write method here and the runner's saveTask drop the whole cache.
     */
    @Override
    @Cacheable(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", keyGenerator = "customUserKeyGenerator")
    public PageInfo<ExportTask> list(int pageIndex, int rows, String sortType, String status, boolean success,
                                     String keyword, Integer dataType, String taskTypes) {
        // A blank status or taskTypes string becomes null, which means no filter.
        List<Integer> statusList = parseCodes(status);
        List<Integer> typeList = parseCodes(taskTypes);
        // pageIndex is 1-based here. PageHelper pages the next query on this thread.
        PageHelper.startPage(pageIndex, rows);
        // success true passes failedOnly false, which sets no limit, while success false keeps
        // only tasks that ended failed. sortType ASC in any case sorts ascending; any other value,
        // null included, passes asc false.
        List<ExportTask> tasks = exportTaskDao.selectByFilter(statusList, !success, keyword, dataType, typeList,
                "ASC".equalsIgnoreCase(sortType));
        return new PageInfo<>(tasks);
    }

    @Override
    @CacheEvict(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public Integer addTask(ExportParamsDTO dto) {
        // Refuses an unknown template.
        ExtractTemplateDTO template = extractTemplateService.getDetail(dto.getTemplateId());
        // A template without layers would give units with no data rows, so it is refused before
        // anything is written.
        if (template.getLayers().isEmpty()) {
            throw new RuntimeException("提取模板中没有图层！");
        }
        // A missing data type defaults to Vector, whose value is 0.
        Integer dataType = dto.getDataType() == null ? ExportDataTypeEnum.Vector.getValue() : dto.getDataType();
        // Any code other than 0 gives null and is refused.
        if (ExportDataTypeEnum.getByValue(dataType) == null) {
            throw new RuntimeException("仅支持提取矢量数据！");
        }
        // A null or unknown code gives null; only 0 (Frame) and 1 (Range) pass.
        ExportTaskTypeEnum taskType = ExportTaskTypeEnum.getByValue(dto.getTaskType());
        if (taskType == null) {
            throw new RuntimeException("提取方式有误！");
        }

        ExportTask task = new ExportTask();
        // Unit name to unit polygon (WKT), in the order the frames were given.
        Map<String, String> units = new LinkedHashMap<>();
        if (taskType == ExportTaskTypeEnum.Frame) {
            // Duplicates are dropped and the first order is kept: A01,A02,A01 gives A01,A02, so
            // each frame yields exactly one unit and one geodatabase.
            List<String> frames = StringUtil.split(dto.getFrames(), ",", f -> f).stream().distinct().collect(Collectors.toList());
            if (dto.getIndexLayerId() == null || frames.isEmpty()) {
                throw new RuntimeException("请设置接图表和图幅号！");
            }
            SysIndexLayerQueryDTO queryDTO = new SysIndexLayerQueryDTO();
            queryDTO.setId(dto.getIndexLayerId());
            // All frames are fetched in one query by their joined numbers.
            queryDTO.setMapNumbers(String.join(",", frames));
            Map<String, String> frameGeometries = new LinkedHashMap<>();
            for (SysIndexLayerQueryResultDTO item : indexLayerService.queryIndexLayer(queryDTO)) {
                // If the index layer returns a frame more than once, the first geometry is kept.
                frameGeometries.putIfAbsent(item.getMapNumber(), item.getGeometry());
            }
            // All missing numbers are named in one error, and nothing has been written at that
            // point.
            List<String> missing = ListUtil.findAll(frames, f -> !frameGeometries.containsKey(f));
            if (!missing.isEmpty()) {
                throw new RuntimeException("接图表中未找到图幅：" + String.join(",", missing));
            }
            // Units follow the order the frames were given, not the order the index layer returned
            // them.
            frames.forEach(f -> units.put(f, frameGeometries.get(f)));
            // The stored frames are the de-duplicated list that will actually be run.
            task.setIndexLayerId(dto.getIndexLayerId());
            task.setFrames(String.join(",", frames));
        } else {
            // The range must be non-blank and must parse as a geometry.
            if (StringUtil.isEmptyOrWhiteSpace(dto.getRange()) || !isValidGeometry(dto.getRange())) {
                throw new RuntimeException("提取范围有误！");
            }
            // A range task has exactly one unit, and its polygon is the range itself.
            units.put(RANGE_UNIT_NAME, dto.getRange());
            task.setRange(dto.getRange());
        }

        // Name and desc are stored as given, null included; the downloads then fall back to the id
        // for the file name.
        task.setName(dto.getName());
        task.setDesc(dto.getDesc());
        task.setTemplateId(template.getId());
        task.setTemplateName(template.getName());
        task.setDataType(dataType);
        task.setTaskType(taskType.getValue());
        task.setStatus(TaskStatusEnum.Ready.getValue());
        task.setProgress(0);
        task.setCreateTime(new Date());
        // The unit and data rows below read task.getId(), so this insert must fill in the
        // generated id; the unit insert and unit.getId() rely on the same.
        exportTaskDao.insert(task);

        for (Map.Entry<String, String> entry : units.entrySet()) {
            ExportTaskUnit unit = new ExportTaskUnit();
            unit.setTaskId(task.getId());
            unit.setName(entry.getKey());
            unit.setGeometry(entry.getValue());
            unit.setStatus(TaskStatusEnum.Ready.getValue());
            unit.setFeatureCount(0);
            exportTaskUnitDao.insert(unit);
            // One data row per unit and layer: 3 frames and 2 layers give 3 units and 6 data rows.
            for (ExtractTemplateLayerDTO layer : template.getLayers()) {
                ExportTaskData data = new ExportTaskData();
                data.setTaskId(task.getId());
                data.setUnitId(unit.getId());
                data.setDatasetId(layer.getDatasetId());
                // An empty target name falls back to the layer's source name, which then names the
                // feature class in the geodatabase.
                data.setTargetName(StringUtil.isNotEmpty(layer.getTargetName()) ? layer.getTargetName() : layer.getSrcName());
                data.setFilterCondition(layer.getCondition());
                // Stored as JSON text that the executor parses back; null stays null and means
                // copy all attribute fields.
                data.setFieldsMapping(layer.getFieldsMapping() == null ? null : JSONArray.toJSONString(layer.getFieldsMapping()));
                data.setStatus(TaskStatusEnum.Ready.getValue());
                data.setFeatureCount(0);
                exportTaskDataDao.insert(data);
            }
        }
        // The new task stays Ready and does not run until execute is called.
        return task.getId();
    }

    @Override
    @CacheEvict(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void update(Integer id, String name, String desc) {
        // Called only for its check, so an unknown id fails before any write.
        getTask(id);
        // A null name or desc keeps the stored value.
        exportTaskDao.updateBasicInfo(id, name, desc);
    }

    @Override
    @CacheEvict(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void execute(Integer taskId) {
        ExportTask task = getTask(taskId);
        // Waitting and Processing both count as running, so a task still queued in the pool cannot
        // be started twice.
        if (isRunning(task)) {
            throw new RuntimeException("任务正在执行中！");
        }
        // Each run starts afresh: the results, logs and output of an earlier run are dropped.
        exportTaskUnitDao.resetByTaskId(taskId);
        // Units and data rows are reset rather than deleted, so the frames and layers that addTask
        // recorded are run again.
        exportTaskDataDao.resetByTaskId(taskId);
        exportTaskLogDao.deleteByTaskId(taskId);
        // Leaves no geodatabase from an earlier run for the new run or for the zip download.
        FileSystemUtils.deleteRecursively(ExportTaskExecutor.getOutputFolder(taskId).toFile());

        // Waitting is stored before queueing so that an execute or delete arriving before the pool
        // starts the run is refused.
        task.setStatus(TaskStatusEnum.Waitting.getValue());
        task.setProgress(0);
        task.setStartTime(null);
        task.setEndTime(null);
        exportTaskDao.updateState(task);
        new ExportTaskExecutor().execute(task);
    }

    @Override
    @CacheEvict(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void stop(Integer taskId) {
        ExportTask task = getTask(taskId);
        if (!isRunning(task)) {
            throw new RuntimeException("任务未在执行中！");
        }
        // The runner stops before its next data row and sets the status Stopped.
        ExportTaskExecutor.requestStop(taskId);
    }

    @Override
    @CacheEvict(cacheNames = "exportTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void delete(Integer taskId) {
        ExportTask task = getTask(taskId);
        // The runner of a running task would keep writing rows and files for it, so such a task is
        // refused.
        if (isRunning(task)) {
            throw new RuntimeException("任务正在执行中，不能删除！");
        }
        // Logs, data rows and units go before the task row, and the output folder goes last.
        exportTaskLogDao.deleteByTaskId(taskId);
        exportTaskDataDao.deleteByTaskId(taskId);
        exportTaskUnitDao.deleteByTaskId(taskId);
        exportTaskDao.deleteByPrimaryKey(taskId);
        // Does nothing when the folder is missing, as for a task that never ran.
        FileSystemUtils.deleteRecursively(ExportTaskExecutor.getOutputFolder(taskId).toFile());
    }

    @Override
    public ExportTaskDTO getDetail(Integer taskId, Boolean withUnit, Integer pageIndex, Integer rows, String status, String keyword) {
        ExportTask task = getTask(taskId);
        ExportTaskDTO dto = new ExportTaskDTO();
        // Copies the properties both classes share by name; the counts and the unit page are
        // filled in below.
        BeanUtils.copyProperties(task, dto);

        // The counts cover all units of the task and ignore the status and keyword filters, which
        // apply only to the page.
        List<ExportTaskUnit> allUnits = exportTaskUnitDao.selectByTaskId(taskId, null, null);
        dto.setUnitCount(allUnits.size());
        // Units that are Ready, Waitting, Processing or Stopped count in neither the success total
        // nor the failed total.
        dto.setSuccessUnitCount((int) allUnits.stream().filter(u -> u.getStatus() == TaskStatusEnum.FinishedSuccessed.getValue()).count());
        dto.setFailedUnitCount((int) allUnits.stream().filter(u -> u.getStatus() == TaskStatusEnum.FinishedFailed.getValue()).count());
        // A null unit count is taken as 0; during or after a run the sum includes the partial
        // counts of failed rows.
        dto.setFeatureCount(allUnits.stream().mapToInt(u -> u.getFeatureCount() == null ? 0 : u.getFeatureCount()).sum());

        // A null withUnit counts as false, so no page is queried and units and unitTotal stay
        // null.
        if (Boolean.TRUE.equals(withUnit)) {
            List<Integer> statusList = parseCodes(status);
            // pageIndex is 0-based here.
            PageHelper.startPage(pageIndex + 1, rows);
            PageInfo<ExportTaskUnit> page = new PageInfo<>(exportTaskUnitDao.selectByTaskId(taskId, statusList, keyword));
            dto.setUnits(page.getList());
            dto.setUnitTotal(page.getTotal());
        }
        return dto;
    }

    @Override
    public ExportTaskDTO getDetail(Integer taskId) {
        // withUnit is false, so the page arguments 0 and 0 are not used.
        return getDetail(taskId, false, 0, 0, null, null);
    }

    @Override
    public List<ExportTaskLog> getLogs(Integer taskId, Integer taskUnitId, Integer taskDataId) {
        // Each id may be null; with all three null, the logs of every task come back.
        return exportTaskLogDao.selectByFilter(taskId, taskUnitId, taskDataId);
    }

    @Override
    public PageInfo<ExportTaskUnit> listDataUnit(int pageIndex, int rows, Integer taskId, String status, String keyword) {
        List<Integer> statusList = parseCodes(status);
        // pageIndex is passed on unchanged, so page 1 is the first page.
        PageHelper.startPage(pageIndex, rows);
        return new PageInfo<>(exportTaskUnitDao.selectByTaskId(taskId, statusList, keyword));
    }

    @Override
    public PageInfo<ExportTaskDataResultDTO> getTaskDataResults(Integer taskId, Integer pageIndex, Integer rows, String status, String keyword) {
        List<Integer> statusList = parseCodes(status);
        // pageIndex is 0-based here.
        PageHelper.startPage(pageIndex + 1, rows);
        // Each result carries its unit's name from the join in selectResults.
        return new PageInfo<>(exportTaskDataDao.selectResults(taskId, statusList, keyword));
    }

    @Override
    public PageInfo<ExportTaskData> listData(int pageIndex, int rows, Integer taskUnitId) {
        // Lists one unit's data rows, with a 1-based page index.
        PageHelper.startPage(pageIndex, rows);
        return new PageInfo<>(exportTaskDataDao.selectByUnitId(taskUnitId));
    }

    @Override
    public void downloadWordLogs(Integer taskId) {
        // Loaded first so an unknown id fails before the empty-log check.
        ExportTask task = getTask(taskId);
        List<ExportTaskLog> logs = exportTaskLogDao.selectByFilter(taskId, null, null);
        // A task with no log rows, such as one that never ran, is refused rather than sent as an
        // empty table.
        if (logs.isEmpty()) {
            throw new RuntimeException("未查询到提取日志");
        }
        // Created per call, since SimpleDateFormat keeps mutable state and must not be shared
        // across request threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        writeToResponse(getFileName(task) + ".docx", out -> {
            try (XWPFDocument document = new XWPFDocument()) {
                XWPFParagraph title = document.createParagraph();
                title.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun titleRun = title.createRun();
                titleRun.setBold(true);
                titleRun.setFontSize(16);
                titleRun.setText(getFileName(task) + " 提取日志");

                // One header row plus one row per log, in four columns: 10 logs make an 11-row
                // table.
                XWPFTable table = document.createTable(logs.size() + 1, 4);
                setRow(table.getRow(0), "时间", "对象", "级别", "日志信息");
                for (int i = 0; i < logs.size(); i++) {
                    ExportTaskLog item = logs.get(i);
                    // An unknown item type code shows as an empty cell instead of failing the
                    // download.
                    TaskItemTypeEnum itemType = TaskItemTypeEnum.getByValue(item.getItemType());
                    setRow(table.getRow(i + 1), sdf.format(item.getCreateTime()), itemType == null ? "" : itemType.getDesc(),
                            item.getLevel(), item.getContent());
                }
                // The document is closed by try-with-resources, and writeToResponse flushes the
                // buffered stream afterwards.
                document.write(out);
            }
        });
    }

    @Override
    public void downloadExportData(Integer taskId) {
        ExportTask task = getTask(taskId);
        Path folder = ExportTaskExecutor.getOutputFolder(taskId);
        // The folder exists only after a run has created it; execute and delete remove it.
        if (!Files.isDirectory(folder)) {
            throw new RuntimeException("未找到提取结果！");
        }
        writeToResponse(getFileName(task) + ".zip", out -> {
            // Not closed, because closing a ZipOutputStream closes the response stream under it.
            ZipOutputStream zip = new ZipOutputStream(out);
            try (Stream<Path> paths = Files.walk(folder)) {
                // Only regular files become entries; directories appear only through the entry
                // paths.
                for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    // Entries keep the layout under the task folder, e.g. A01.gdb/gdb.
                    zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            // finish writes the zip's central directory and leaves the response stream open for
            // the flush.
            zip.finish();
        });
    }

    //region private

    private ExportTask getTask(Integer taskId) {
        ExportTask task = exportTaskDao.selectByPrimaryKey(taskId);
        // Assert.notNull throws IllegalArgumentException with this message for an unknown id.
        Assert.notNull(task, "未查询到标识为" + taskId + "的任务");
        return task;
    }

    /**
     * Covers both the time a run waits in the pool and the time it is processing.
     */
    private static boolean isRunning(ExportTask task) {
        return task.getStatus() == TaskStatusEnum.Waitting.getValue() || task.getStatus() == TaskStatusEnum.Processing.getValue();
    }

    /**
     * Comma-separated codes, e.g. "1,3"; null when none are given.
     */
    private static List<Integer> parseCodes(String codes) {
        // Returns null rather than an empty list so the mappers treat the filter as absent.
        return StringUtil.isEmptyOrWhiteSpace(codes) ? null : StringUtil.split(codes, ",", Integer::valueOf);
    }

    /**
     * A parse exception and a null geometry both count as invalid.
     */
    private static boolean isValidGeometry(String wkt) {
        try {
            return GeometryFunc.createGeometry(wkt) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty name falls back to the id, so task 42 downloads as 42.zip.
     */
    private static String getFileName(ExportTask task) {
        return StringUtil.isNotEmpty(task.getName()) ? task.getName() : String.valueOf(task.getId());
    }

    private static void setRow(XWPFTableRow row, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            // A null text becomes an empty cell. The row needs as many cells as texts, which the
            // four columns from createTable provide.
            row.getCell(i).setText(texts[i] == null ? "" : texts[i]);
        }
    }

    /**
     * Lets the download lambdas throw IOException, which writeToResponse wraps.
     */
    private interface ResponseWriter {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Writes a download to the response of the current request.
     */
    private static void writeToResponse(String fileName, ResponseWriter writer) {
        // currentRequestAttributes throws off a request thread, so the downloads work only inside
        // a web request.
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
        // Without a response nothing is written and no error is raised.
        if (response == null) {
            return;
        }
        try {
            response.setContentType("application/x-download");
            // URL-encoded as UTF-8 so that Chinese names get through the header; URLEncoder turns
            // a space into a plus sign.
            response.setHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(fileName, "utf-8"));
            // Buffered, so the flush below is needed to send the last bytes.
            OutputStream out = new BufferedOutputStream(response.getOutputStream());
            writer.write(out);
            out.flush();
        } catch (IOException e) {
            // IO errors, such as a client closing the connection, surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    //endregion
}
