/*
 * Exposes the export-task REST API under /exportTask. Each handler binds query, path or JSON body
 * parameters and passes them to the one shared ExportTaskService, then wraps the result in
 * Response or ResponsePage. The two download handlers return nothing. Paging defaults differ
 * between endpoints: the list-style handlers start at page 1 with 1000 rows, while the detail and
 * result handlers start at 0 with 10. The controller keeps no state and enforces no order between
 * creating, running, stopping and deleting a task.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.service.ExportTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "05-数据提取模块")
@RestController
@RequestMapping("/exportTask")
public class ExportTaskAction {

    @Resource
    private ExportTaskService exportTaskService;

    /**
     * Pages through tasks. When omitted, pageIndex is 1, rows is 1000, sortType is DESC and
     * success is true, while keyword, status, dataType and taskTypes stay null. taskTypes arrives
     * as one raw string and is passed on unsplit.
     */
    @ApiOperation("01-任务列表")
    @GetMapping("/list")
    public ResponsePage<ExportTask> list(@RequestParam(required = false, defaultValue = "1") int pageIndex,
                                         @RequestParam(required = false, defaultValue = "1000") int rows,
                                         @RequestParam(required = false, defaultValue = "DESC") String sortType,
                                         @RequestParam(required = false) String keyword,
                                         @RequestParam(required = false) String status,
                                         @RequestParam(required = false, defaultValue = "true") boolean success,
                                         @RequestParam(required = false) Integer dataType,
                                         @RequestParam(required = false) String taskTypes) {
        // Arguments go out in the service's order, not the declared order: status and success come
        // before keyword. Reordering them by this signature would swap two String values without
        // any compile error.
        return ResponsePage.ok(exportTaskService.list(pageIndex, rows, sortType, status, success, keyword, dataType, taskTypes));
    }

    /**
     * The body's ExportParamsDTO goes straight to addTask, and whatever that returns becomes the
     * response data.
     */
    @ApiOperation("02-创建任务")
    @PostMapping("/add")
    public Response add(@RequestBody ExportParamsDTO exportVectorParamsDTO) {
        return Response.ok(exportTaskService.addTask(exportVectorParamsDTO));
    }

    /**
     * id is required. name and desc may be absent and then reach the service as null, so what a
     * null field means is decided there, not here.
     */
    @ApiOperation("03-修改任务")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "id", required = true),
            @ApiImplicitParam(name = "name", value = "名称", required = false),
            @ApiImplicitParam(name = "desc", value = "描述", required = false)
    })
    @PostMapping("/update")
    public Response update(@RequestParam Integer id,
                           @RequestParam(required = false) String name,
                           @RequestParam(required = false) String desc) {
        exportTaskService.update(id, name, desc);
        return Response.ok();
    }

    /**
     * execute, stop and delete share one pattern. The path id is passed on, and an empty
     * Response.ok() follows only if the service call returns normally; an exception skips it and
     * is left to Spring's error handling.
     */
    @ApiOperation("04-执行任务")
    @PostMapping("/execute/{taskId}")
    public Response execute(@PathVariable Integer taskId) {
        exportTaskService.execute(taskId);
        return Response.ok();
    }

    @ApiOperation("05-停止任务")
    @PostMapping("/stop/{taskId}")
    public Response stop(@PathVariable Integer taskId) {
        exportTaskService.stop(taskId);
        return Response.ok();
    }

    @ApiOperation("06-删除任务")
    @DeleteMapping("/delete/{taskId}")
    public Response delete(@PathVariable Integer taskId) {
        exportTaskService.delete(taskId);
        return Response.ok();
    }

    /**
     * Paging here defaults to pageIndex 0 and rows 10, unlike /list, which starts at 1 with 1000
     * rows; withUnit defaults to false. The allowableValues entry names an enum class as plain
     * text and affects only the generated docs, not binding.
     */
    @ApiOperation("07-任务详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
            @ApiImplicitParam(name = "withUnit", value = "查询任务单元", paramType = "query", defaultValue = "false"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query",
                    allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")
    })
    @GetMapping("detail")
    public Response<ExportTaskDTO> getDetail(@RequestParam Integer taskId,
                                             @RequestParam(required = false, defaultValue = "false") Boolean withUnit,
                                             @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                             @RequestParam(required = false, defaultValue = "10") Integer rows,
                                             @RequestParam(required = false) String status,
                                             @RequestParam(required = false) String keyword) {
        return Response.ok(exportTaskService.getDetail(taskId, withUnit, pageIndex, rows, status, keyword));
    }

    /**
     * Overloads getDetail with taskId alone and maps to detail/result. The single-argument call
     * picks the other service overload, so this path never applies paging or filters.
     */
    @ApiOperation("08-任务执行情况")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
    })
    @GetMapping("detail/result")
    public Response<ExportTaskDTO> getDetail(@RequestParam Integer taskId) {
        return Response.ok(exportTaskService.getDetail(taskId));
    }


    /**
     * Every id is optional, so any mix, including all three null, is forwarded. Which filters
     * apply is left to getLogs.
     */
    @ApiOperation("09-提取日志")
    @GetMapping("logs")
    public Response<List<ExportTaskLog>> getLogs(@RequestParam(required = false) Integer taskId,
                                                 @RequestParam(required = false) Integer taskUnitId,
                                                 @RequestParam(required = false) Integer taskDataId) {
        return Response.ok(exportTaskService.getLogs(taskId, taskUnitId, taskDataId));
    }


    @ApiOperation("10-任务单元列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query",
                    allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")
    })
    @GetMapping("dataUnit/list")
    public ResponsePage<ExportTaskUnit> listDataUnit(@RequestParam(required = false, defaultValue = "1") int pageIndex,
                                                     @RequestParam(required = false, defaultValue = "1000") int rows,
                                                     @RequestParam Integer taskId,
                                                     @RequestParam(required = false) String status,
                                                     @RequestParam(required = false) String keyword) {
        return ResponsePage.ok(exportTaskService.listDataUnit(pageIndex, rows, taskId, status, keyword));
    }

    /**
     * Here the documented and bound defaults agree at 0 and 10. Note that taskId moves to the
     * first position in the service call.
     */
    @ApiOperation("11-获取任务数据结果")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query",
                    allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")
    })
    @GetMapping("/unit/result")
    public ResponsePage<ExportTaskDataResultDTO> listDataResult(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                            @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                            @RequestParam Integer taskId,
                                                            @RequestParam(required = false) String status,
                                                            @RequestParam(required = false) String keyword) {
        return ResponsePage.ok(exportTaskService.getTaskDataResults(taskId, pageIndex, rows, status, keyword));
    }
    /**
     * Lists the data rows of one unit, keyed by the required taskUnitId rather than a task id. It
     * uses the same defaults as /list: page 1 and 1000 rows.
     */
    @ApiOperation("12-任务数据列表")
    @GetMapping("data/list")
    public ResponsePage<ExportTaskData> listData(@RequestParam(required = false, defaultValue = "1") int pageIndex,
                                                      @RequestParam(required = false, defaultValue = "1000") int rows,
                                                      @RequestParam Integer taskUnitId) {
        return ResponsePage.ok(exportTaskService.listData(pageIndex, rows, taskUnitId));
    }

    /**
     * Both download handlers return void and take no HttpServletResponse, so Spring writes no body
     * of its own. Any file the client receives comes only from what the service call writes.
     */
    @ApiOperation("13-导出word格式日志")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", value = "任务标识"),
    })
    @GetMapping("/logs/word")
    public void downloadWordLogs(@RequestParam Integer taskId) {
        exportTaskService.downloadWordLogs(taskId);
    }

    @ApiOperation("14-下载到本地")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "taskId", value = "任务标识"),
    })
    @GetMapping("/download")
    public void downloadExportData(@RequestParam Integer taskId) {
        exportTaskService.downloadExportData(taskId);
    }

}
