/*
 * Serves metadata queries under /frame/metadata, forwarding each input to InputSpatialDataService
 * and wrapping what it returns. Filters arrive in two ways: as query parameters bound into
 * MetaQueryFilterDTO for /query, or as JSON bodies for export and stat. Export and download are
 * separate requests. The controller keeps no state between them.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.webstore.datamodel.dto.metaData.MetaQueryFilterDTO;
import com.garralin.webstore.datamodel.dto.metaData.MetaStatQueryFilterDTO;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "06-元数据查询")
@RestController
@RequestMapping("/frame/metadata")
public class FrameMetaDataQueryController {

    @Resource
    private InputSpatialDataService inputSpatialDataService;

    /**
     * MetaQueryFilterDTO has no annotation, so Spring fills its fields from query parameters with
     * matching names. pageIndex defaults to 0 and rows to 10.
     */
    @ApiOperation("01-查询元数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageIndex", value = "分页索引"),
            @ApiImplicitParam(name = "rows", value = "每页数量")
    })
    @GetMapping("/query")
    public Response<List<DataQueryResult>> list(MetaQueryFilterDTO metaFilterDTO,
                                                @RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                @RequestParam(required = false, defaultValue = "10") Integer rows) {
        return Response.ok(inputSpatialDataService.queryDataWithMetaData(metaFilterDTO, pageIndex, rows));
    }

    /**
     * This is a POST with a JSON body. The GET endpoint below, downloadQueryResult, downloads the
     * exported file.
     */
    @ApiOperation("02-结果导出")
    @PostMapping("/query/export")
    public Response<String> exportQueryResult(@RequestBody MetaQueryFilterDTO metaFilterDTO, HttpServletResponse response) {
        // Passes the servlet response to exportMetaData together with the filter, and wraps the
        // String that comes back. The controller itself writes nothing to the response.
        return Response.ok(inputSpatialDataService.exportMetaData(metaFilterDTO, response));
    }

    /**
     * Returns void, so the only output is whatever downloadMetaData writes for the given id. A
     * request without id fails binding with 400 before the service runs.
     */
    @ApiOperation("03-下载导出结果")
    @GetMapping("/query/download")
    public void downloadQueryResult(@RequestParam String id) {
        inputSpatialDataService.downloadMetaData(id);
    }

    /**
     * The stat result is a map from String keys to lists of single results, passed through
     * unchanged.
     */
    @ApiOperation("04-结果统计")
    @PostMapping("/query/stat")
    public Response<Map<String, List<StatQuerySingleResultDTO>>> queryStat(@RequestBody MetaStatQueryFilterDTO statDTO) {
        return Response.ok(inputSpatialDataService.queryStat(statDTO));
    }

    /**
     * nodeId and objectId are both required. A request lacking either fails binding before the
     * service is called.
     */
    @ApiOperation("05-i查询元数据")
    @GetMapping("/query/identify")
    public Response<DataQueryResult> identifyMetaData(@RequestParam String nodeId, @RequestParam String objectId) {
        return Response.ok(inputSpatialDataService.identifyMetaData(nodeId, objectId));
    }

    @ApiOperation("06-数据集是否有元数据")
    @GetMapping("/hasData")
    public Response<Boolean> hasDatasetMetaData(@RequestParam String datasetId) {
        return Response.ok(inputSpatialDataService.hasDatasetMetaData(datasetId));
    }

    /**
     * metaDatasetId and oid are both required and forwarded exactly as given.
     */
    @ApiOperation("07-元数据范围")
    @GetMapping("/range")
    public Response<List<String>> metaRange(@RequestParam String metaDatasetId, @RequestParam String oid) {
        return Response.ok(inputSpatialDataService.getMetaDataRange(metaDatasetId, oid));
    }

}
