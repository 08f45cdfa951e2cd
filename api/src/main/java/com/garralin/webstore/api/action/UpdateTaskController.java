/*
 * Exposes update-task operations under /update by forwarding each request's parameters to the
 * injected SpatialTemporalTaskService and wrapping the result. The list endpoint returns a paged
 * response through ResponsePage.ok, and the create endpoint returns the Long the service produces.
 * The start and delete endpoints return an empty Response.ok(). Most handlers identify a task by a
 * required Long taskId, but the log download reads it from a parameter named id. Service
 * exceptions propagate to the framework.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.webstore.update.dto.UpdateTaskDTO;
import com.garralin.webstore.update.dto.UpdateTaskLogDTO;
import com.garralin.webstore.update.dto.create.UpdateTaskCreateDTO;
import com.garralin.webstore.update.service.SpatialTemporalTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 时空任务
 */
@RestController
@RequestMapping("/update")
@Api(tags = "04-数据更新任务模块")
public class UpdateTaskController {
    /**
     * This is the controller's only collaborator and only state, and every handler shares it.
     */
    @Resource
    private SpatialTemporalTaskService spatialTemporalTaskService;


    @ApiOperation("01-获取任务列表")
    @ApiImplicitParams({
            // These defaults match the @RequestParam defaults below, so omitting pageIndex and
            // rows hands the service 0 and 10 rather than null.
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.update.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "types", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.update.constant.UpdateTaskTypeEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")
    })
    @GetMapping("/task/list")
    public ResponsePage<UpdateTaskDTO> listTask(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                @RequestParam(required = false) String status,
                                                @RequestParam(required = false) String types,
                                                @RequestParam(required = false) String keyword) {
        // status, types and keyword reach the service as raw strings, or null when omitted; the
        // Swagger allowableValues are not enforced.
        return ResponsePage.ok(spatialTemporalTaskService.list(pageIndex, rows, status, types, keyword));
    }


    @ApiOperation("02-获取任务详情")
    @GetMapping("/task/detail")
    public Response<UpdateTaskDTO> getTaskDetail(@RequestParam Long taskId) {
        // taskId is required, and Spring rejects a missing or non-numeric value before the service
        // runs.
        return Response.ok(spatialTemporalTaskService.getTaskDetail(taskId));
    }


    @ApiOperation("03-创建并执行更新任务")
    @PostMapping("/task/create")
    public Response<Long> addTask(@RequestBody UpdateTaskCreateDTO createDTO) {
        // The body is bound as UpdateTaskCreateDTO, and the Long returned by the service becomes
        // the response payload.
        return Response.ok(spatialTemporalTaskService.addTask(createDTO));
    }

    @ApiOperation("04-开始执行任务")
    @PostMapping("/task/start")
    public Response executeTask(@RequestParam Long taskId) {
        // Starting a task is a separate call from creating one, and the controller checks no task
        // state before delegating.
        spatialTemporalTaskService.executeTask(taskId);
        return Response.ok();
    }


    @ApiOperation("05-删除任务")
    @DeleteMapping("/task")
    public Response deleteTask(@RequestParam Long taskId) {
        spatialTemporalTaskService.deleteTask(taskId);
        return Response.ok();
    }

    @ApiOperation("06-获取任务日志")
    @GetMapping("/task/logs")
    public Response<List<UpdateTaskLogDTO>> getTaskLogs(@RequestParam Long taskId) {
        // The logs come back here as a JSON list inside Response, unlike the download endpoint
        // below, which returns nothing itself.
        return Response.ok(spatialTemporalTaskService.getTaskLogs(taskId));
    }

    @ApiOperation("07-导出日志")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "任务标识"),
    })
    @GetMapping("/task/logs/download")
    public void downloadLogs(@RequestParam Long id) {
        // The handler returns void and builds no body, so what the client receives depends on this
        // service call; the task is read from the parameter named id, not taskId.
        spatialTemporalTaskService.downloadLogs(id);
    }

}
