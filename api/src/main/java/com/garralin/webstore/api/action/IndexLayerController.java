/*
 * Manages index layers under /config/indexlayers, passing each request to IndexLayerService.
 * Create, update and delete share the bare base path and are told apart only by HTTP method: POST,
 * PUT and DELETE. Another path-less mapping with one of these methods would therefore clash.
 * Querying and file reading use their own sub-paths.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerCreateDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerEditDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.datamodel.entity.CmIndexLayer;
import com.garralin.webstore.datamodel.service.IndexLayerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/config/indexlayers")
@Api(tags = {"02.01-配置管理-接图表配置"})
public class IndexLayerController {

    @Resource
    private IndexLayerService indexLayerService;

    // keyword is optional. When it is missing, it reaches list as null.
    @ApiOperation("01-获取接图表列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping(value = {"/list"})
    public Response<List<CmIndexLayer>> list(@RequestParam(required = false) String keyword) {
        return Response.ok(indexLayerService.list(keyword));
    }

    // id binds as Long, so a non-numeric value fails conversion with 400 before the service runs.
    @ApiOperation("02-获取接图表详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "接图表标识")
    })
    @GetMapping(value = {"/detail"})
    public Response<CmIndexLayer> getSysIndexLayer(@RequestParam Long id) {
        return Response.ok(indexLayerService.getSysIndexLayer(id));
    }

    // Returns the Long that the service gives back as the response data.
    @ApiOperation("03-添加接图表")
    @PostMapping()
    public Response<Long> addSysIndexLayer(@RequestBody SysIndexLayerCreateDTO createDTO) {
        return Response.ok(indexLayerService.addSysIndexLayer(createDTO));
    }

    // Which layer changes is decided only by the edit DTO's content, since this path carries no
    // id.
    @ApiOperation("04-修改接图表")
    @PutMapping()
    public Response updateSysIndexLayer(@RequestBody SysIndexLayerEditDTO editDTO) {
        indexLayerService.updateSysIndexLayer(editDTO);
        return Response.ok();
    }

    // id is mandatory.
    @ApiOperation("05-删除接图表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "接图表标识")
    })
    @DeleteMapping()
    public Response deleteSysIndexLayer(@RequestParam Long id) {
        indexLayerService.delete(id);
        return Response.ok();
    }

    // This one takes a JSON body on /query; readTxtFile below takes a multipart file on /read/file.
    @ApiOperation("06-查询接图表")
    @PostMapping("/query")
    public Response<List<SysIndexLayerQueryResultDTO>> queryIndexLayer(@RequestBody SysIndexLayerQueryDTO queryDTO) {
        return Response.ok(indexLayerService.queryIndexLayer(queryDTO));
    }

    // @RequestPart makes the part named file required, so a request without it fails before the
    // service runs. The String the service reads from the file is returned as data.
    @ApiOperation("07-读取文本文件内容")
    @PostMapping("/read/file")
    public Response<String> readTxtFile(@RequestPart MultipartFile file) {
        return Response.ok(indexLayerService.readTxtFile(file));
    }

}
