/*
 * Exposes the spatial-temporal dataset operations as HTTP endpoints under /datasource/st. Each
 * handler passes its request data unchanged to the injected SpatialTemporalDatasetService and
 * wraps the result in Response.ok. The controller keeps no state besides that service reference
 * and imposes no call order of its own. Creation and version deletion answer with an empty success
 * response, while the other endpoints return the service result as the payload. Service exceptions
 * are not caught here.
 */
package com.garralin.webstore.api.action;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.webstore.datamodel.dto.spatialtemporal.SpatialTemporalDatasetCreateDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureClassDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionLayerDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StDataQueryResult;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StQueryFilterDTO;
import com.garralin.webstore.datamodel.service.SpatialTemporalDatasetService;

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
 * @Description 时空数据模型
 */
@RestController
@RequestMapping("/datasource/st")
@Api(tags = "03-时空数据模型")
public class StDatasetController {
    @Resource
    private SpatialTemporalDatasetService spatialTemporalDatasetService;


    @ApiOperation("01-创建时空数据模型")
    @PostMapping("/featuredataset/create")
    public Response createSpatialTemporalDataset(@RequestBody SpatialTemporalDatasetCreateDTO createDTO) {
        // The DTO is bound from the JSON request body, and Response.ok() with no payload is
        // returned only if the service call completes without throwing.
        spatialTemporalDatasetService.createSpatialTemporalDataset(createDTO);
        return Response.ok();
    }


    @ApiOperation("02-获取时空数据模型列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识"),
    })
    @GetMapping("/list")
    public Response<List<StFeatureDatasetDTO>> getAllSpatialTemporalDataset(@RequestParam(required = false) String dsKey) {
        // Because dsKey is optional, an absent parameter reaches the service as null, and the
        // service decides what that means for the list.
        return Response.ok(spatialTemporalDatasetService.getAllSpatialTemporalDataset(dsKey));
    }


    @ApiOperation("03-获取时空数据图层列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetIds", value = "数据集ID多个用逗号隔开，可为空"),
    })
    @GetMapping("/layer/list")
    public Response<List<StFeatureClassDTO>> getStFeatureClassList(@RequestParam(required = false) String datasetIds) {
        // datasetIds is passed as one unsplit string, for example "3,7", so splitting on commas
        // and handling null or empty input are left to the service.
        return Response.ok(spatialTemporalDatasetService.getStFeatureClassList(datasetIds));
    }


    @ApiOperation("04-获取时空数据集版本")
    @GetMapping("/version/list")
    public Response<List<StHistoryVersionFeatureDatasetDTO>> getStVersions() {
        return Response.ok(spatialTemporalDatasetService.getStVersions());
    }


    @ApiOperation("05-获取时空数据集版本图层")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetId", value = "时空数据集标识", required = true),
            @ApiImplicitParam(name = "versionName", value = "版本名称", required = true),
    })
    @GetMapping("/version/layers")
    public Response<List<StHistoryVersionLayerDTO>> getVersionLayers(@RequestParam String datasetId,
                                                                   @RequestParam String versionName) {
        // Both parameters are required, so Spring rejects a request missing either one before the
        // service is called.
        return Response.ok(spatialTemporalDatasetService.getVersionLayers(datasetId, versionName));
    }

    @ApiOperation("06-获取时空数据集更新记录(用于撤销)")
    @GetMapping("/update/records")
    public Response<List<UpdateRecordFeatureDatasetDTO>> getUpdateRecords() {
        return Response.ok(spatialTemporalDatasetService.getUpdateRecords());
    }

    @ApiOperation("07-删除版本层")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "版本图层业务标识", required = true),
    })
    @DeleteMapping("/version")
    public Response deleteHistoryVersion(@RequestParam Long id) {
        // A non-numeric id fails conversion to Long and is rejected before the service runs; on
        // success the payload is empty.
        spatialTemporalDatasetService.deleteHistoryVersion(id);
        return Response.ok();
    }

    @ApiOperation("08-获取更新时间字段")
    @GetMapping("/update/time/field")
    public Response<String> getUpdateTimeField() {
        return Response.ok(spatialTemporalDatasetService.getUpdateTimeField());
    }

    @ApiOperation("09-时空查询")
    @GetMapping("/query/identify")
    public Response<List<StDataQueryResult>> identifyQueryData(StQueryFilterDTO queryFilterDTO) {
        // StQueryFilterDTO carries no annotation, so Spring binds its properties from matching
        // query-string parameters rather than from a request body, which fits this GET mapping.
        return Response.ok(spatialTemporalDatasetService.identifyQuery(queryFilterDTO));
    }
}
