/*
 * Exposes the import HTTP API under /import as a thin layer. Each handler binds query, form or
 * JSON-body input and hands it straight to one of three import services. Plugins are read through
 * ImpPluginService. Schemas are listed, read, saved and deleted through ImpSchemeService. Tasks
 * are created, started, stopped, deleted, queried, logged, exported and edited through
 * ImpTaskService. Most results are wrapped in Response.ok or ResponsePage.ok. The controller keeps
 * no state beyond the injected services, and its only extra work is stamping the logged-in user
 * name onto a new task and converting the log type number to an enum.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.webstore.input.constant.TaskItemTypeEnum;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.dto.ImpTaskCreateDTO;
import com.garralin.webstore.input.dto.ImpTaskDTO;
import com.garralin.webstore.input.dto.ImpTaskDataResultDTO;
import com.garralin.webstore.input.dto.ImpTaskEditDTO;
import com.garralin.webstore.input.dto.ImpTaskItemDTO;
import com.garralin.webstore.input.dto.ImpTaskLogDTO;
import com.garralin.webstore.input.entity.ImpPlugin;
import com.garralin.webstore.input.entity.ImpSchema;
import com.garralin.webstore.input.service.ImpPluginService;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.garralin.webstore.input.service.ImpTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler path below is prefixed with /import. As a RestController, returned objects are
 * written as the response body rather than resolved as views.
 */
@RestController
@RequestMapping("/import")
@Api(tags = "01-数据入库")
public class DataImportController {

    @Resource
    private ImpPluginService impPluginService;

    @Resource
    private ImpSchemeService impSchemeService;

    @Resource
    private ImpTaskService impTaskService;

    /**
     * Used only by createTask, to resolve who is making the request.
     */
    @Resource
    private LoginUserService loginUserService;

    /**
     * Both filters are optional and reach the service as null when absent. The result is a plain
     * list, not a page.
     */
    @ApiOperation("01-获取入库插件列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "group", value = "分组名称", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")})
    @GetMapping("/plugin/list")
    public Response<List<ImpPlugin>> listPlugin(@RequestParam(required = false) String group,
                                                @RequestParam(required = false) String keyword) {
        return Response.ok(impPluginService.list(group, keyword));
    }

    /**
     * A bare GET yields pageIndex 0, rows 10, withGeneral false and withPlugin false. category is
     * an extra optional filter that is forwarded as-is, null when absent.
     */
    @ApiOperation("02-获取入库方案列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "type", value = "分类名称", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "withGeneral", value = "是否获取通用方案", paramType = "query", defaultValue = "false"),
            @ApiImplicitParam(name = "withPlugin", value = "是否获取插件", paramType = "query", defaultValue = "false")})
    @GetMapping("/schema/list")
    public ResponsePage<ImpSchemaDTO> listSchema(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                 @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                 @RequestParam(required = false) String type,
                                                 @RequestParam(required = false) String keyword,
                                                 @RequestParam(required = false, defaultValue = "false") Boolean withGeneral,
                                                 @RequestParam(required = false, defaultValue = "false") Boolean withPlugin,
                                                 @RequestParam(required = false) String category) {
        return ResponsePage.ok(impSchemeService.listSchema(pageIndex, rows, type, keyword, withGeneral, withPlugin, category));
    }

    @ApiOperation("03-获取方案分组名称列表")
    @GetMapping("/schema/listtype")
    public Response<List<String>> listSchemaType() {
        return Response.ok(impSchemeService.getTypeList());
    }

    /**
     * id has no annotation, so Spring binds it as an optional request parameter named id. A
     * request without it passes null to the service.
     */
    @ApiOperation("04-获取入库方案详情")
    @GetMapping("/schema/detail")
    public Response<ImpSchemaDTO> getSchemaDetail(Long id) {
        return Response.ok(impSchemeService.getSchemaDetail(id));
    }

    @ApiOperation("05-保存入库方案")
    @PostMapping("/schema/save")
    public Response<ImpSchemaDTO> saveSchema(@RequestBody ImpSchema impSchema) {
        return Response.ok(impSchemeService.saveSchema(impSchema));
    }

    /**
     * Binds id the same way as getSchemaDetail, from the query or form data. The reply is an empty
     * ok once deleteSchema returns.
     */
    @ApiOperation("06-删除入库方案")
    @PostMapping("/schema/delete")
    public Response deleteSchema(Long id) {
        impSchemeService.deleteSchema(id);
        return Response.ok();
    }

    /**
     * status and taskTypes arrive as raw strings, and the controller does no parsing of either
     * before forwarding them.
     */
    @ApiOperation("07-获取任务列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")})
    @GetMapping("/task/list")
    public ResponsePage<ImpTaskDTO> listTask(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                             @RequestParam(required = false, defaultValue = "10") Integer rows,
                                             @RequestParam(required = false) String status,
                                             @RequestParam(required = false) String keyword,
                                             @RequestParam(required = false) String taskTypes) {

        return ResponsePage.ok(impTaskService.list(pageIndex, rows, status, keyword, taskTypes));
    }

    /**
     * Shares its Java name with the /task/detail/result handler; the two are overloads told apart
     * by parameter list, while Spring routes to them by path. withUnit and all paging and filter
     * values are forwarded unchanged.
     */
    @ApiOperation("08-获取任务详情")
    @ApiImplicitParams({@ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
            @ApiImplicitParam(name = "withUnit", value = "查询任务单元", paramType = "query", defaultValue = "false"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")})
    @GetMapping("/task/detail")
    public Response<ImpTaskDTO> getTask(@RequestParam Long taskId,
                                        @RequestParam(required = false, defaultValue = "false") Boolean withUnit,
                                        @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                        @RequestParam(required = false, defaultValue = "10") Integer rows,
                                        @RequestParam(required = false) String status,
                                        @RequestParam(required = false) String keyword) {
        return Response.ok(impTaskService.getTask(taskId, withUnit, pageIndex, rows, status, keyword));
    }

    /**
     * Calls the single-argument service overload, so none of the paging, unit or filter inputs
     * apply here.
     */
    @ApiOperation("09-获取任务执行情况")
    @ApiImplicitParams(@ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"))
    @GetMapping("/task/detail/result")
    public Response<ImpTaskDTO> getTask(@RequestParam Long taskId) {
        return Response.ok(impTaskService.getTask(taskId));
    }

    /**
     * Any createUser value sent in the JSON body is overwritten with the user name resolved from
     * the request, so the recorded creator comes from login info rather than client input. The
     * service's Long result is returned to the caller.
     */
    @ApiOperation("10-创建入库任务")
    @PostMapping("/task/create")
    public Response<Long> createTask(@RequestBody ImpTaskCreateDTO taskCreateDTO, HttpServletRequest request) {
        // This must run before createTask because the DTO is changed in place and then passed on.
        LoginUserInfo userInfo = loginUserService.getUserInfo(request);
        String userName = userInfo.getUserName();
        taskCreateDTO.setCreateUser(userName);
        return Response.ok(impTaskService.createTask(taskCreateDTO));
    }

    /**
     * taskId binds like the other unannotated simple parameters, optionally from the query or form
     * data. Any exception from the service propagates out of the handler rather than being turned
     * into a Response here.
     */
    @ApiOperation("11-开始执行任务")
    @PostMapping("/task/start")
    public Response startTask(Long taskId) {
        impTaskService.startTask(taskId);
        return Response.ok();
    }

    /**
     * Same shape as startTask: one void service call, then an empty ok reply.
     */
    @ApiOperation("12-停止任务")
    @PostMapping("/task/stop")
    public Response stopTask(Long taskId) {
        impTaskService.stopTask(taskId);
        return Response.ok();
    }

    /**
     * Same shape as startTask, delegating removal to deleteTask.
     */
    @ApiOperation("13-删除任务")
    @PostMapping("/task/del")
    public Response deleteTask(Long taskId) {
        impTaskService.deleteTask(taskId);
        return Response.ok();
    }

    /**
     * Mapped as POST although every input is a request parameter, not a body. The service call
     * takes pageIndex, rows, taskId in that order, while getTaskDataResults takes taskId first;
     * keep the two orders apart when editing either call.
     */
    @ApiOperation("14-获取任务单元列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")})
    @PostMapping("/task/listunit")
    public ResponsePage<ImpTaskItemDTO> listTaskUnit(@RequestParam Long taskId,
                                                         @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                         @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                         @RequestParam(required = false) String status,
                                                         @RequestParam(required = false) String keyword) {
        return ResponsePage.ok(impTaskService.listDataUnit(pageIndex, rows, taskId, status, keyword));
    }

    /**
     * id is required only in the Swagger description; the Java parameter is unannotated and
     * therefore optional.
     */
    @ApiOperation("15-获取任务日志")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "id", required = true, paramType = "query"),
            @ApiImplicitParam(name = "type", value = "类型", paramType = "query", allowableValues = "com.garralin.webstore.input.constant.TaskItemTypeEnum")})
    @GetMapping("/task/log")
    public Response<List<ImpTaskLogDTO>> getTaskLog(Long id, Integer type) {
        // type arrives as an integer and is turned into a TaskItemTypeEnum by getByValue. The
        // service sees that enum form, including whatever getByValue yields for a null or
        // unmatched number.
        return Response.ok(impTaskService.getTaskLog(id, TaskItemTypeEnum.getByValue(type)));
    }

    /**
     * The signature lists pageIndex and rows before taskId. Binding uses parameter names, so the
     * order in the query string does not matter.
     */
    @ApiOperation("16-获取任务数据结果")
    @ApiImplicitParams({@ApiImplicitParam(name = "taskId", required = true, value = "任务id", paramType = "query"),
                        @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query", defaultValue = "10"),
            @ApiImplicitParam(name = "status", value = "状态", paramType = "query", allowableValues = "com.garralin.webstore.input.constant.TaskStatusEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query")})
    @GetMapping("/task/dataresult")
    public ResponsePage<ImpTaskDataResultDTO> listDataResult(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                             @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                             @RequestParam Long taskId,
                                                             @RequestParam(required = false) String status,
                                                             @RequestParam(required = false) String keyword) {
        // Here taskId is the first service argument, unlike listDataUnit above.
        return ResponsePage.ok(impTaskService.getTaskDataResults(taskId, pageIndex, rows, status, keyword));
    }

    /**
     * Unlike the other handlers, this one returns void with no Response wrapper. The controller
     * passes only taskId and adds nothing to the reply itself.
     */
    @ApiOperation("17-导出任务数据结果")
    @GetMapping("/task/exportresult")
    public void downloadDataResult(Long taskId) {
        impTaskService.exportTaskDataResults(taskId);
    }

    /**
     * The whole edit payload comes from the JSON body and goes to the service unchanged. The reply
     * carries no data, only success.
     */
    @ApiOperation("18-修改任务基本信息")
    @PostMapping("/task/update")
    public Response updateTaskBasicInfo(@RequestBody ImpTaskEditDTO taskEditDTO) {
        impTaskService.updateTaskBasicInfo(taskEditDTO);
        return Response.ok();
    }
}
