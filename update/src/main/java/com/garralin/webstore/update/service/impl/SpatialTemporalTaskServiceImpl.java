/*
 * Creates, runs, pages through, deletes and reports on update tasks kept through two DAOs, and
 * exports a task's log rows as an .xls download. addTask parses and checks the JSON parameter for
 * the task's type, settles the task name, inserts the task as Ready and then calls executeTask
 * straight away, which looks up an executor for the task type. getTaskLogs and downloadLogs both
 * read the per-layer log rows of a task: the first groups them by layer and falls back to the
 * task's own log text, the second writes them through exportExcel to the current servlet response.
 * toTaskDTO, shared by the detail and list queries, adds the elapsed time.
 */
package com.garralin.webstore.update.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordDTO;
import com.garralin.webstore.datamodel.service.SpatialTemporalDatasetService;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;
import com.garralin.webstore.update.dto.UpdateTaskDTO;
import com.garralin.webstore.update.dto.UpdateTaskLogDTO;
import com.garralin.webstore.update.dto.UpdateTaskLogItemDTO;
import com.garralin.webstore.update.dto.VersionRegisterInfo;
import com.garralin.webstore.update.dto.create.UpdateTaskCreateDTO;
import com.garralin.webstore.update.dto.param.InputTaskParameter;
import com.garralin.webstore.update.dto.param.LayerRelationship;
import com.garralin.webstore.update.dto.param.RegisterTaskParameter;
import com.garralin.webstore.update.dto.param.RevokeTaskParameter;
import com.garralin.webstore.update.dto.param.UpdateTaskParameter;
import com.garralin.webstore.update.entity.UpdateTask;
import com.garralin.webstore.update.entity.UpdateTaskLog;
import com.garralin.webstore.update.manager.VectorUpdateScanner;
import com.garralin.webstore.update.manager.task.IUpdateTaskExecutor;
import com.garralin.webstore.update.manager.task.TaskExecutorFactory;
import com.garralin.webstore.update.service.SpatialTemporalTaskService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class SpatialTemporalTaskServiceImpl implements SpatialTemporalTaskService {

    @Resource
    private UpdateTaskDao updateTaskDao;
    @Resource
    private UpdateTaskLogDao updateTaskLogDao;

    @Resource
    private SpatialTemporalDatasetService spatialTemporalDatasetService;

    /**
     * Returns -1L without inserting anything when a register version check fails, otherwise the id
     * of the inserted task. The raw parameter string set below is what gets stored for every type
     * except Input, which replaces it.
     */
    @Override
    public Long addTask(UpdateTaskCreateDTO createDTO) {
        UpdateTask task = new UpdateTask();

        task.setName(createDTO.getName());
        task.setResPerson(createDTO.getResPerson());
        task.setCreateDateTime(new Date());
        task.setCreatePerson(createDTO.getCreatePerson());
        task.setParam(createDTO.getParam());
        task.setTaskType(createDTO.getTaskType());

        // 根据任务类型分别处理参数
        UpdateTaskTypeEnum taskType = UpdateTaskTypeEnum.getByValue(createDTO.getTaskType());
        // Switching on a null enum reference throws NullPointerException, so an unknown type value
        // fails here if getByValue yields null; default only covers enum constants without a case.
        switch (taskType) {
            case Update:
                // The parsed parameter is only checked for null and then dropped; the task keeps
                // the original string.
                UpdateTaskParameter parameter = JSONObject.parseObject(createDTO.getParam(), UpdateTaskParameter.class);
                Assert.notNull(parameter, "更新参数有误！");
                break;
            case Register:
                RegisterTaskParameter registerTaskParameter = JSONObject.parseObject(createDTO.getParam(), RegisterTaskParameter.class);
                Assert.notNull(registerTaskParameter, "注册参数有误！");
                // 校验注册参数有效性
                for(VersionRegisterInfo info : registerTaskParameter.getRegisterInfos()){
                    // The first register entry that fails the history version check ends the whole
                    // call with -1L, quietly and before anything is saved.
                    if(!this.spatialTemporalDatasetService.checkHistoryVersionValid(registerTaskParameter.getDsKey(), info.getLayerName(), info.getRegisterTime(), info.getVersionName())){
                        return -1L;
                    }
                }
                break;
            case Cancel:
                RevokeTaskParameter revokeTaskParameter = JSONObject.parseObject(createDTO.getParam(), RevokeTaskParameter.class);
                Assert.notNull(revokeTaskParameter, "撤销参数有误！");
                // A cancel task with a blank name borrows the name of the update record it
                // revokes, with the revoke suffix appended.
                if (StringUtil.isEmptyOrWhiteSpace(task.getName())) {
                    UpdateRecordDTO updateRecord = spatialTemporalDatasetService.getUpdateRecordDetail(revokeTaskParameter.getCaseId());
                    task.setName(updateRecord.getName() + "-撤销");
                }
                // Adds a numeric suffix until the name is free: if "A" and "A_1" exist, the loop
                // tries "A_1" with i=1, then "A_2" with i=2, and stops on "A_2". So for cancel
                // tasks the duplicate check further down normally passes.
                String originalName = task.getName();
                UpdateTask tempUpdateTask = updateTaskDao.selectByTaskName(originalName);
                int i = 1;
                while (tempUpdateTask != null) {
                    task.setName(originalName + "_" + i);
                    tempUpdateTask = updateTaskDao.selectByTaskName(task.getName());
                    i++;
                }
                break;
            case Input:
                // 校验参数
                InputTaskParameter inputTaskParameter = JSONObject.parseObject(createDTO.getParam(), InputTaskParameter.class);
                Assert.notNull(inputTaskParameter, "本底入库参数有误！");
                Assert.notNull(inputTaskParameter.getTimePhase(), "时相参数有误！");
                // Each template layer gets the task's time phase before validation, and one
                // invalid layer aborts creation with an exception.
                for (LayerRelationship layerRelationship : inputTaskParameter.getInputDatas()) {
                    layerRelationship.setTimePhase(inputTaskParameter.getTimePhase());
                    if (!layerRelationship.valid()) {
                        throw new RuntimeException("图层参数设置有误！");
                    }
                }

                // With a path set, the templates are expanded: for every data path the scanner
                // hands to the callback, one layer per template is built, with the source name
                // joined onto that data path. Two templates and three scanned paths give six
                // layers.
                if (StringUtil.isNotEmpty(inputTaskParameter.getPath())) {
                    // Rejects any path that normalises to a location outside the upload root.
                    String path = resolveUploadPath(inputTaskParameter.getPath());

                    VectorUpdateScanner scanner = new VectorUpdateScanner(path, null);
                    // The lambda can only mutate this list, not reassign it, so results are
                    // collected into it.
                    List<LayerRelationship> layers = new LinkedList<>();
                    scanner.scan((dataPath) -> {
                        for (LayerRelationship inputData : inputTaskParameter.getInputDatas()) {
                            LayerRelationship layer = new LayerRelationship();
                            layer.setTimePhase(inputTaskParameter.getTimePhase());
                            layer.setTargetLayerName(inputData.getTargetLayerName());
                            layer.setSourceLayerName(Paths.get(dataPath, inputData.getSourceLayerName()).toString());
                            if (!layer.valid()) {
                                throw new RuntimeException("图层参数设置有误！");
                            }
                            layers.add(layer);
                        }
                    });

                    // An empty scan aborts creation, so no task row exists for a path that holds
                    // no data.
                    if (layers.size() == 0) {
                        throw new RuntimeException("未扫描到图层！");
                    }

                    inputTaskParameter.setInputDatas(layers);
                }
                // The parameter is serialised again so that the stored task holds the layers with
                // their time phase, and the expanded layer list rather than the templates.
                task.setParam(JSONObject.toJSONString(inputTaskParameter));

                break;
            default:
                throw new RuntimeException("任务类型有误！");
        }

        // 校验任务名称
        UpdateTask tempUpdateTask = updateTaskDao.selectByTaskName(task.getName());
        // Spring's Assert.isNull throws IllegalArgumentException, so any other type that reuses an
        // existing name is rejected rather than renamed.
        Assert.isNull(tempUpdateTask, "任务名称已存在");

        task.setStatus(TaskStatusEnum.Ready.getValue());

        task.setDescription(createDTO.getDescription());

        // task.getId() is read from the entity after this insert, both for the execute call and
        // the return value, so the insert must fill in the generated id.
        updateTaskDao.insert(task);

        // 执行任务
        this.executeTask(task.getId());

        return task.getId();
    }

    /**
     * Throws when the id is unknown instead of returning null.
     */
    @Override
    public UpdateTaskDTO getTaskDetail(Long taskId) {
        UpdateTask updateTask = updateTaskDao.selectByPrimaryKey(taskId);
        Assert.notNull(updateTask, "任务不存在");

        return toTaskDTO(updateTask);
    }

    /**
     * Runs on the caller's thread as far as this method goes; when the factory has no executor for
     * the type, the task is left as it is and nothing is reported.
     */
    @Override
    public void executeTask(Long taskId) {
        UpdateTask updateTask = updateTaskDao.selectByPrimaryKey(taskId);
        Assert.notNull(updateTask, "任务不存在");

        UpdateTaskTypeEnum taskType = UpdateTaskTypeEnum.getByValue(updateTask.getTaskType());
        IUpdateTaskExecutor executor = TaskExecutorFactory.getTaskExecutor(taskType);
        if (executor != null) {
            // 执行任务
            executor.execute(updateTask);
        }
    }

    /**
     * An unknown id is a no-op; a task whose status is Processing is refused with an exception.
     */
    @Override
    public void deleteTask(Long taskId) {
        UpdateTask updateTask = updateTaskDao.selectByPrimaryKey(taskId);
        if (updateTask != null) {
            if (updateTask.getStatus() == TaskStatusEnum.Processing.getValue()) {
                throw new RuntimeException("任务正在执行，不能删除");
            }
            updateTaskDao.deleteByPrimaryKey(taskId);
        }
    }

    @Override
    public PageList<UpdateTaskDTO> list(int pageIndex, int rows, String status, String types, String keyword) {
        // pageIndex is zero-based here while PageHelper pages start at 1, so pageIndex 0 asks for
        // page 1. PageHelper applies to the next query on this thread, which is why selectByStatus
        // must stay the first query after this call.
        PageHelper.startPage(pageIndex + 1, rows);
        List<Integer> statusList = null;
        // Empty status or types strings become null lists, meaning that filter is not applied;
        // "1,3" becomes [1, 3].
        if (StringUtil.isNotEmpty(status)) {
            statusList = StringUtil.split(status, ",", Integer::valueOf);
        }

        List<Integer> typeList = null;
        if (StringUtil.isNotEmpty(types)) {
            typeList = StringUtil.split(types, ",", Integer::valueOf);
        }

        List<UpdateTask> taskList = updateTaskDao.selectByStatus(statusList, typeList, keyword);
        // PageInfo wraps the list returned by the query, since that list is where PageHelper puts
        // the total row count.
        PageInfo<UpdateTask> pageInfo = new PageInfo<>(taskList);
        List<UpdateTaskDTO> tasks = ListUtil.convertAll(taskList, this::toTaskDTO);

        return new PageList<>(tasks, pageInfo.getTotal());
    }

    /**
     * Returns one entry per layer name, with that layer's rows in the order the DAO returned them;
     * the order of the layer groups themselves is not defined by groupingBy.
     */
    @Override
    public List<UpdateTaskLogDTO> getTaskLogs(Long taskId) {
        List<UpdateTaskLogDTO> result = new ArrayList<>();
        List<UpdateTaskLog> logs = updateTaskLogDao.selectByTaskId(taskId);
        // Without log rows a single entry is built from the task itself: its id, its name as the
        // layer name, its creation time, and its log text or a placeholder. Only in this branch
        // does a missing task raise an error.
        if (logs == null || logs.size() == 0) {
            // 返回任务自身日志
            logs = new ArrayList<>();

            UpdateTask updateTask = updateTaskDao.selectByPrimaryKey(taskId);
            Assert.notNull(updateTask, "任务不存在");
            UpdateTaskLog log = new UpdateTaskLog();
            log.setId(updateTask.getId());
            log.setLayerName(updateTask.getName());
            log.setLevel("一般");
            log.setTime(updateTask.getCreateDateTime());

            String content = StringUtil.isEmptyOrWhiteSpace(updateTask.getLog()) ? "暂无日志！" : updateTask.getLog();
            log.setContent(content);
            logs.add(log);
        }

        // groupingBy throws NullPointerException if any log row has a null layer name.
        Map<String, List<UpdateTaskLog>> layerGroups = logs.stream().collect(Collectors.groupingBy(UpdateTaskLog::getLayerName));
        for (String layerName : layerGroups.keySet()) {
            UpdateTaskLogDTO log = new UpdateTaskLogDTO();
            log.setLayerName(layerName);
            List<UpdateTaskLogItemDTO> logItems = new ArrayList<>();
            for (UpdateTaskLog item : layerGroups.get(layerName)) {
                UpdateTaskLogItemDTO logItem = new UpdateTaskLogItemDTO();
                logItem.setId(item.getId());
                logItem.setContent(item.getContent());
                logItem.setTime(item.getTime());
                logItem.setLevel(item.getLevel());
                logItems.add(logItem);
            }
            log.setLogs(logItems);

            result.add(log);
        }

        return result;
    }

    /**
     * Fails when the task has no log rows. When no response is bound to the request, nothing is
     * written and no error is raised; every failure leaves wrapped in a RuntimeException.
     */
    @Override
    public void downloadLogs(Long taskId) {
        List<UpdateTaskLog> updateTaskLogList = updateTaskLogDao.selectByTaskId(taskId);
        if (updateTaskLogList.isEmpty()) {
            throw new RuntimeException("未查询到更新日志");
        }
        try {
            // A SimpleDateFormat instance is not safe to share across threads, so a new one is
            // made on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<JSONObject> jsonLogList = new ArrayList<>();
            for (UpdateTaskLog updateLog : updateTaskLogList) {
                // Passing true makes the JSONObject keep insertion order, which fixes the column
                // order of the spreadsheet as layer name, time, log text.
                JSONObject item = new JSONObject(true);
                item.put("图层名称", updateLog.getLayerName());
                item.put("时间", sdf.format(updateLog.getTime()));
                item.put("日志信息", updateLog.getContent());
                jsonLogList.add(item);
            }
            UpdateTask task = updateTaskDao.selectByPrimaryKey(taskId);
            String filename = String.format("%s.xls", task.getName());
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            final HttpServletResponse response = servletRequestAttributes.getResponse();
            if (response != null) {
                response.setContentType("application/x-download");
                // URLEncoder encodes the name for the header and turns spaces into '+'.
                response.setHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(filename, "utf-8"));
                response.setCharacterEncoding("GBK");
                final BufferedOutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
                exportExcel(jsonLogList, outputStream);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Both paths are made absolute and normalised before Path.startsWith compares them component
     * by component, so "../other" that climbs above the root fails, and a sibling folder whose
     * name merely starts with the root's name does not match. The returned string is the config's
     * full path as built, not the normalised form.
     */
    public static String resolveUploadPath(String relativePath) {
        Path base = UploadPathConfig.getFullPath("").toAbsolutePath().normalize();
        String fullPath = UploadPathConfig.getFullPath(relativePath).toString();
        Path resolved = Paths.get(fullPath).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new RuntimeException("路径参数有误！");
        }
        return fullPath;
    }

    /**
     * copyProperties copies the properties that have the same name on both types. The time cost is
     * set only once the task has started; while the end time is missing it is measured up to now.
     */
    private UpdateTaskDTO toTaskDTO(UpdateTask task) {
        UpdateTaskDTO dto = new UpdateTaskDTO();
        BeanUtils.copyProperties(task, dto);

        if (task.getStartTime() != null) {
            Date endTime = task.getEndTime() == null ? new Date() : task.getEndTime();
            dto.setTimeCost(DateTimeUtil.getTimeIntervalStr(task.getStartTime(), endTime));
        }

        return dto;
    }

    /**
     * Row 0 holds headers taken from the first object's keys, and rows 1 to n hold the data. An
     * empty list makes get(0) throw, so the caller has to ensure at least one row.
     */
    private void exportExcel(List<JSONObject> dataObject, OutputStream outputStream) {
        // 创建excel工作簿
        HSSFWorkbook wb = new HSSFWorkbook();
        // 创建工作表
        HSSFSheet sheet = wb.createSheet();
        // 获取key清单
        Set<String> titles = dataObject.get(0).keySet();
        // 创建第一行
        HSSFRow row = sheet.createRow(0);
        // 创建单元格样式
        HSSFCellStyle style = wb.createCellStyle();
        // 设置单元格水平居中
        style.setAlignment(HorizontalAlignment.CENTER);
        // A width of 9000 is in POI units of 1/256 of a character, about 35 characters per column.
        HSSFCell cell;

        // 生成列名及样式
        int column = 0;
        for (String title : titles) {
            // 设置列宽
            sheet.setColumnWidth(column, 9000);
            cell = row.createCell(column);
            //创建第一行各个字段名称
            cell.setCellValue(title);
            cell.setCellStyle(style);
            column++;
        }
        // 插入行和列
        for (int i = 1; i <= dataObject.size(); i++) {
            //创建后续行
            HSSFRow dataRow = sheet.createRow(i);
            // i - 1 maps the sheet row back to the list index, because row 0 is the header row.
            JSONObject data = dataObject.get(i - 1);
            int j = 0;
            for (String title : titles) {
                cell = dataRow.createCell(j);
                // Every row reads cells by the first object's keys, so a key missing from a later
                // object becomes a null value.
                cell.setCellValue(data.get(title) == null ? null : data.get(title).toString());
                cell.setCellStyle(style);
                j++;
            }
        }
        try {
            // The workbook is written and the stream flushed before the workbook is closed; an
            // IOException is printed and then rethrown wrapped.
            wb.write(outputStream);
            outputStream.flush();
            wb.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
