/*
 * Serves extraction-template management under /config/extract/template. Each request goes to
 * ExtractTemplateService, and the result is wrapped in Response. Two DTOs split the work:
 * ExtractTemplateSimpleDTO carries creating and editing the template itself, while
 * ExtractTemplateDTO carries the layer content changed through /edit/layers.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateSimpleDTO;
import com.garralin.webstore.datamodel.service.ExtractTemplateService;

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

@RestController
@RequestMapping(value = "/config/extract/template")
@Api(tags = {"02.02-配置管理-数据分发模板配置"})
public class ExtractTemplateController {

    @Resource
    private ExtractTemplateService extractTemplateService;

    @ApiOperation("01-获取模板列表")
    @GetMapping(value = {"/list"})
    public Response<List<ExtractTemplateSimpleDTO>> list(@RequestParam(required = false) String keyword) {
        return Response.ok(extractTemplateService.list(keyword));
    }

    @ApiOperation("02-获取模板详情")
    @GetMapping(value = {"/detail"})
    public Response<ExtractTemplateDTO> getDetail(@RequestParam String id) {
        return Response.ok(extractTemplateService.getDetail(id));
    }

    // Returns the String that the service's add produces as the response data.
    @ApiOperation("03-新增模板")
    @PostMapping(value = {"/add"})
    public Response<String> create(@RequestBody ExtractTemplateSimpleDTO createDTO) {
        return Response.ok(extractTemplateService.add(createDTO));
    }

    @ApiOperation("04-修改模板")
    @PostMapping(value = {"/edit"})
    public Response update(@RequestBody ExtractTemplateSimpleDTO editDTO) {
        extractTemplateService.update(editDTO);
        return Response.ok();
    }

    @ApiOperation("05-修改模板的数据内容")
    @PostMapping(value = {"/edit/layers"})
    public Response updateLayers(@RequestBody ExtractTemplateDTO editDTO) {
        extractTemplateService.updateLayers(editDTO);
        return Response.ok();
    }

    // id has no binding annotation, so Spring takes it from the request parameter of that name and
    // treats it as optional. A call without id reaches the service with null, whereas the
    // @RequestParam handlers in this class reject a missing id with 400.
    @ApiOperation("06-删除模板")
    @PostMapping(value = {"/delete"})
    public Response delete(String id) {
        extractTemplateService.delete(id);
        return Response.ok();
    }

    // Requires id and returns the list exactly as the service builds it; this controller does no
    // filtering or de-duplication of its own.
    @ApiOperation("07-获取模板中图层时相的唯一值")
    @GetMapping(value = {"/layers/phase"})
    public Response<List<String>> getTemplateDataPhaseArray(@RequestParam String id) {
        return Response.ok(extractTemplateService.getTemplateDataPhaseArray(id));
    }
}
