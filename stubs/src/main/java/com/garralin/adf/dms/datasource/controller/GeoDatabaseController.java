package com.garralin.adf.dms.datasource.controller;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the platform's geodatabase endpoints: the deletion of a dataset (a feature dataset
 * with its feature classes). The project's DataSourceInterceptor guards it.
 */
@RestController
@RequestMapping("/datasource/geodb")
public class GeoDatabaseController {
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @DeleteMapping("/dataset/{datasetId}")
    public Response<Object> deleteDataset(@PathVariable String datasetId) {
        geoDatabaseService.deleteDataset(datasetId);
        return Response.ok();
    }
}
