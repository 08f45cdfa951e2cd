/*
 * Exposes the update-statistics REST API under /update/stat and hands every request straight to
 * the injected SpatialTemporalStatService, which does the real work. The configuration endpoints
 * list, add, edit and delete UpdateStatConfig records, and the result endpoints compute, export or
 * download statistics from a UpdateStatFilterDTO filter or an id. Each method except the download
 * wraps the service's return value, or nothing, in Response.ok; the controller keeps no state of
 * its own.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatFilterDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatResultTableDTO;
import com.garralin.webstore.datamodel.entity.UpdateStatConfig;
import com.garralin.webstore.datamodel.service.SpatialTemporalStatService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 时空统计
 */
@Api(tags = "07-更新统计")
@RestController
@RequestMapping("/update/stat")
public class SpatialTemporalStatController {

    @Resource
    private SpatialTemporalStatService spatialTemporalStatService;

    @ApiOperation("01-获取更新统计配置列表")
    @GetMapping("/config/list")
    public Response<List<UpdateStatConfig>> list() {
        return Response.ok(spatialTemporalStatService.list());
    }

    @ApiOperation("02-添加更新统计配置")
    @PostMapping("/config/add")
    public Response<String> addConfig(@RequestBody UpdateStatConfig statConfig) {
        return Response.ok(spatialTemporalStatService.addConfig(statConfig));
    }

    /**
     * The whole config body is forwarded unchanged, so any rule that only the name may change must
     * be enforced by the service.
     */
    @ApiOperation("03-修改更新统计配置(只允许修改名称)")
    @PostMapping("/config/edit")
    public Response updateConfig(@RequestBody UpdateStatConfig statConfig) {
        spatialTemporalStatService.updateConfig(statConfig);
        return Response.ok();
    }

    /**
     * The id comes from a query or form parameter rather than a JSON body, unlike the add and edit
     * endpoints.
     */
    @ApiOperation("04-删除统计配置")
    @PostMapping("/config/del")
    public Response delete(@RequestParam String id) {
        spatialTemporalStatService.delete(id);
        return Response.ok();
    }

    @ApiOperation("05-更新统计")
    @PostMapping("/result")
    public Response<UpdateStatResultTableDTO> updateStat(@RequestBody UpdateStatFilterDTO statFilter) {
        return Response.ok(spatialTemporalStatService.updateStat(statFilter));
    }

    /**
     * Takes the same filter as /result, but returns the service's String result instead of the
     * table DTO.
     */
    @ApiOperation("06-导出统计结果")
    @PostMapping("/result/export")
    public Response<String> exportStatResult(@RequestBody UpdateStatFilterDTO statFilter) {
        return Response.ok(spatialTemporalStatService.exportStatResult(statFilter));
    }

    /**
     * Returns void, so this method adds no Response wrapper or body itself; the id is passed
     * through unchanged.
     */
    @ApiOperation("07-下载统计结果")
    @GetMapping("/result/download")
    public void downloadStatResult(@RequestParam String id) {
        spatialTemporalStatService.downloadStatResult(id);
    }

}
