/*
 * Runs the import task lifecycle. Creating scans a path for spatial databases and stores one Ready
 * unit per database; starting moves the status to Waitting with a conditional update and hands the
 * id to ImpTaskExecutor; stopping moves it to Stopped; deleting removes logs, data results, units
 * and then the task. The status column is the shared state: start, stop and delete each act only
 * from certain statuses, so a Waitting or Processing task is neither queued again nor deleted.
 * Read methods page tasks, units and data results through PageHelper from 0-based indexes, and
 * export writes all data results as an .xls sheet to the current HTTP response.
 */
package com.garralin.webstore.input.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.constant.TaskStatusEnum;
import com.garralin.webstore.input.dao.ImpSchemaDao;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskLogDao;
import com.garralin.webstore.input.dao.ImpTaskUnitDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDTO;
import com.garralin.webstore.input.dto.ImpTaskDataResultDTO;
import com.garralin.webstore.input.dto.ImpTaskEditDTO;
import com.garralin.webstore.input.dto.ImpTaskItemDTO;
import com.garralin.webstore.input.dto.ImpTaskLogDTO;
import com.garralin.webstore.input.manager.ImpTaskExecutor;
import com.garralin.webstore.input.service.ImpTaskService;
import com.garralin.webstore.update.manager.VectorUpdateScanner;
import com.garralin.webstore.update.service.impl.SpatialTemporalTaskServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The task list is cached per user in importTaskCache; every method that changes a task clears it,
 * and ImpTaskExecutor clears it on each change made while the task runs.
 */
@Service
public class ImpTaskServiceImpl implements ImpTaskService {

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
    private ImpTaskExecutor impTaskExecutor;

    @Override
    @Cacheable(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", keyGenerator = "customUserKeyGenerator")
    public PageList<ImpTaskDTO> list(Integer pageIndex, Integer rows, String status, String keyword, String taskTypes) {
        List<Integer> statusList = toStatusList(status);
        // Task types are split on commas as plain strings, e.g. "A,B" gives [A, B]; an empty or
        // null value gives null, which is passed on as the type filter.
        List<String> typeList = StringUtil.isNotEmpty(taskTypes) ? StringUtil.split(taskTypes, ",", f -> f) : null;
        // pageIndex is zero-based and PageHelper is one-based; it pages the next query only.
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImpTaskDTO> tasks = impTaskDao.selectByFilter(statusList, typeList, keyword);
        // The total comes from the PageHelper-backed list, so it counts all matching tasks while
        // the list holds one page.
        return new PageList<>(tasks, new PageInfo<>(tasks).getTotal());
    }

    @Override
    public ImpTaskDTO getTask(Long taskId, Boolean withUnit, Integer pageIndex, Integer rows, String status, String keyword) {
        // Reuses the summary lookup, so an unknown id fails its assert before any units load;
        // without withUnit the paging and filter arguments are ignored.
        ImpTaskDTO task = getTask(taskId);
        if (Boolean.TRUE.equals(withUnit)) {
            task.setUnits(listDataUnit(pageIndex, rows, taskId, status, keyword));
        }
        return task;
    }

    @Override
    public ImpTaskDTO getTask(Long taskId) {
        ImpTaskDTO task = impTaskDao.selectByPrimaryKey(taskId);
        Assert.notNull(task, "任务不存在");
        // One status code per unit of the task, so the list size is the unit count.
        List<Integer> unitStatus = impTaskUnitDao.selectStatusByTaskId(taskId);
        task.setUnitCount(unitStatus.size());
        // Equal codes are counted into a TreeMap ordered by code; e.g. statuses [3, 1, 3] give
        // {1=1, 3=2} with a unit count of 3.
        task.setUnitStatusCount(unitStatus.stream()
                .collect(Collectors.groupingBy(s -> s, TreeMap::new, Collectors.summingInt(s -> 1))));
        return task;
    }

    /**
     * One unit per file geodatabase found under the path; the unit is named after the file (the frame).
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public Long createTask(ImpTaskCreateDTO dto) {
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(dto.getName()), "任务名称不能为空");
        // A null schema id skips the query so the next assert reports the missing scheme.
        ImpSchemaDTO schema = dto.getSchemaId() == null ? null : impSchemaDao.selectByPrimaryKey(dto.getSchemaId());
        Assert.notNull(schema, "入库方案不存在");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(dto.getDataPhase()), "请输入数据时相");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(dto.getPath()), "路径参数有误！");
        List<String> gdbPaths = new ArrayList<>();
        // Each database path the scanner reports is collected through the callback; nothing has
        // been written yet, so an empty scan fails without touching the database.
        new VectorUpdateScanner(SpatialTemporalTaskServiceImpl.resolveUploadPath(dto.getPath()), null).scan(gdbPaths::add);
        if (gdbPaths.isEmpty()) {
            throw new RuntimeException("未扫描到空间库！");
        }

        ImpTaskDTO task = new ImpTaskDTO();
        task.setName(dto.getName());
        task.setSchemaId(schema.getId());
        task.setTaskType(schema.getType());
        task.setPath(dto.getPath());
        task.setDataPhase(dto.getDataPhase());
        // The task and each unit start Ready with progress 0, one of the statuses from which
        // startTask may queue them.
        task.setStatus(TaskStatusEnum.Ready.getValue());
        task.setProgress(0);
        task.setCreateUser(dto.getCreateUser());
        task.setCreateTime(new Date());
        task.setDescription(dto.getDescription());
        impTaskDao.insert(task);

        // Each unit takes task.getId() after the insert above and runs in the same transaction, so
        // a failing unit insert also rolls back the task.
        for (String gdbPath : gdbPaths) {
            ImpTaskItemDTO unit = new ImpTaskItemDTO();
            unit.setTaskId(task.getId());
            unit.setName(FileUtil.getFileNameWithoutExtension(gdbPath));
            unit.setPath(gdbPath);
            unit.setStatus(TaskStatusEnum.Ready.getValue());
            impTaskUnitDao.insert(unit);
        }
        return task.getId();
    }

    /**
     * Queues the task; the run itself happens on the data thread pool.
     */
    @Override
    @CacheEvict(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void startTask(Long taskId) {
        Assert.notNull(impTaskDao.selectByPrimaryKey(taskId), "任务不存在");
        // The status changes only from Ready, FinishedSuccessed, FinishedFailed or Stopped; the
        // returned row count is 0 otherwise, e.g. for a Processing task, and the call then fails
        // instead of queueing it again.
        int changed = impTaskDao.updateStatus(taskId, TaskStatusEnum.Waitting.getValue(), Arrays.asList(
                TaskStatusEnum.Ready.getValue(), TaskStatusEnum.FinishedSuccessed.getValue(),
                TaskStatusEnum.FinishedFailed.getValue(), TaskStatusEnum.Stopped.getValue()));
        if (changed == 0) {
            throw new RuntimeException("任务正在执行");
        }
        // Handed to the executor only after the status has become Waitting.
        impTaskExecutor.execute(taskId);
    }

    /**
     * A waiting or running task becomes Stopped; the runner stops before its next unit. Other tasks
     * are left as they are.
     */
    @Override
    @CacheEvict(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void stopTask(Long taskId) {
        Assert.notNull(impTaskDao.selectByPrimaryKey(taskId), "任务不存在");
        // The updated count is ignored, so stopping a Ready or finished task raises no error.
        impTaskDao.updateStatus(taskId, TaskStatusEnum.Stopped.getValue(),
                Arrays.asList(TaskStatusEnum.Waitting.getValue(), TaskStatusEnum.Processing.getValue()));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void deleteTask(Long taskId) {
        ImpTaskDTO task = impTaskDao.selectByPrimaryKey(taskId);
        // An unknown id does nothing.
        if (task == null) {
            return;
        }
        // Tasks that are Waitting or Processing are refused; they must be stopped and reach
        // another status before deletion.
        if (task.getStatus() == TaskStatusEnum.Waitting.getValue() || task.getStatus() == TaskStatusEnum.Processing.getValue()) {
            throw new RuntimeException("任务正在执行，不能删除");
        }
        // Child rows go first, then the task row, all inside one transaction so a failure keeps
        // every row.
        impTaskLogDao.deleteByTaskId(taskId);
        impTaskDataDao.deleteByTaskId(taskId);
        impTaskUnitDao.deleteByTaskId(taskId);
        impTaskDao.deleteByPrimaryKey(taskId);
    }

    @Override
    public PageList<ImpTaskItemDTO> listDataUnit(Integer pageIndex, Integer rows, Long taskId, String status, String keyword) {
        List<Integer> statusList = toStatusList(status);
        // Pages only the unit query; e.g. pageIndex 0 with rows 20 asks PageHelper for page 1 of
        // 20 units.
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImpTaskItemDTO> units = impTaskUnitDao.selectByTaskId(taskId, statusList, keyword);
        return new PageList<>(units, new PageInfo<>(units).getTotal());
    }

    @Override
    public List<ImpTaskLogDTO> getTaskLog(Long id, TaskItemTypeEnum type) {
        // Only the enum's code reaches the DAO; with no type the DAO gets a null code and the bare
        // id.
        return impTaskLogDao.selectLogs(type == null ? null : type.getValue(), id);
    }

    @Override
    public PageList<ImpTaskDataResultDTO> getTaskDataResults(Long taskId, Integer pageIndex, Integer rows, String status, String keyword) {
        List<Integer> statusList = toStatusList(status);
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImpTaskDataResultDTO> results = impTaskDataDao.selectByTaskId(taskId, statusList, keyword);
        return new PageList<>(results, new PageInfo<>(results).getTotal());
    }

    @Override
    public void exportTaskDataResults(Long taskId) {
        ImpTaskDTO task = impTaskDao.selectByPrimaryKey(taskId);
        Assert.notNull(task, "任务不存在");
        // Each header is a one-element list, giving one header row with seven columns that match
        // the seven values built per result below.
        List<List<String>> head = Stream.of("图幅号", "图层名称", "要素总数", "成功数", "失败数", "状态", "执行信息")
                .map(Collections::singletonList).collect(Collectors.toList());
        // All data results of the task, unpaged and unfiltered through null status and keyword.
        List<List<Object>> rows = ListUtil.convertAll(impTaskDataDao.selectByTaskId(taskId, null, null), r -> {
            // An unknown status code gives an empty status cell rather than an error.
            TaskStatusEnum status = TaskStatusEnum.getByValue(r.getStatus());
            return Arrays.<Object>asList(r.getUnitName(), r.getName(), r.getTotalCount(), r.getSuccessCount(),
                    r.getFailCount(), status == null ? null : status.getDesc(), r.getMessage());
        });
        // Needs a current web request; outside one, currentRequestAttributes throws
        // IllegalStateException.
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
        try {
            response.setContentType("application/vnd.ms-excel");
            // The file name is URL-encoded so that non-ASCII task names fit in the header.
            response.setHeader("Content-disposition", "attachment; filename="
                    + URLEncoder.encode(String.format("%s-数据结果.xls", task.getName()), "utf-8"));
            // Content type and file name are set before this write because headers cannot change
            // once the body is being sent.
            EasyExcel.write(response.getOutputStream()).excelType(ExcelTypeEnum.XLS).head(head)
                    .sheet("数据结果").doWrite(rows);
        } catch (IOException e) {
            // IO failures are rethrown unchecked, and part of the file may already have reached
            // the client.
            throw new RuntimeException(e);
        }
    }

    @Override
    @CacheEvict(cacheNames = "importTaskCache", cacheManager = "caffeineCacheManager", allEntries = true)
    public void updateTaskBasicInfo(ImpTaskEditDTO dto) {
        // A null id skips the query and fails the same not-found assert.
        ImpTaskDTO task = dto.getId() == null ? null : impTaskDao.selectByPrimaryKey(dto.getId());
        Assert.notNull(task, "任务不存在");
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(dto.getName()), "任务名称不能为空");
        // Only name and description are changed on the loaded task, so the other fields passed to
        // updateBasicInfo keep their stored values.
        task.setName(dto.getName());
        task.setDescription(dto.getDescription());
        impTaskDao.updateBasicInfo(task);
    }

    /**
     * Comma-separated status codes, e.g. "2,3"; empty means no filter (null).
     */
    private static List<Integer> toStatusList(String status) {
        // Parts are converted with Integer.valueOf, so a non-numeric code such as "a" throws
        // NumberFormatException.
        return StringUtil.isNotEmpty(status) ? StringUtil.split(status, ",", Integer::valueOf) : null;
    }
}
