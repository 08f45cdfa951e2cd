/*
 * Intercepts DELETE requests for a single dataset so that related webstore records are cleaned up.
 * For feature and mosaic datasets, it first removes their ingestion registration. If
 * isSpatialTemporalDataset is true for the id, it deletes the dataset through that service and
 * writes the JSON response itself, which stops the chain. Every other request, including all
 * non-DELETE methods, passes on to the normal controller.
 */
package com.garralin.webstore.api.interceptor;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;
import com.garralin.webstore.datamodel.service.SpatialTemporalDatasetService;

import java.io.PrintWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class DataSourceInterceptor implements HandlerInterceptor {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Resource
    private SpatialTemporalDatasetService spatialTemporalDatasetService ;

    @Resource
    private InputSpatialDataService inputSpatialDataService ;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // return false if can't process further
        // return true if ok to go further
        if (!(handler instanceof HandlerMethod)) {
            // Handlers that are not controller methods, such as static resources, pass through
            // untouched.
            return true;
        }


        if ("DELETE".equals(request.getMethod())) {

            //移除时空数据
            String path = "/datasource/geodb/dataset/" ;
            // Strips the fixed prefix, so /datasource/geodb/dataset/abc gives abc; the path
            // pattern registered in WebMvcConfig ensures the servlet path starts with this prefix.
            String datasetId = request.getServletPath().substring(path.length()) ;

            System.out.println(datasetId);

            //如果为影像镶嵌或者矢量数据集 ，先从入库管理中删除
            try {
                // Failures in parsing or cleanup, including an id that DatasetUtil rejects, are
                // only logged so that the delete still proceeds.
                DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
                if(datasetNameInfo.getType() == DatasetTypeEnum.FeatureDataset.getValue() ||
                        datasetNameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()) {
                    // Input records are matched by the dataset's data-store key and short name
                    // taken from the parsed id.
                    inputSpatialDataService.deleteInputInfoByDataset(datasetNameInfo.getDsKey(), datasetNameInfo.getShortName());
                }
            }catch (Exception e) {
                log.error(datasetId + "删除入库注册信息失败",e);
            }

            // For these datasets the controller never runs; returning false after writing a
            // default Response body ends the request here.
            if(spatialTemporalDatasetService.isSpatialTemporalDataset(datasetId)){
                spatialTemporalDatasetService.deleteStDataset(datasetId);
                response.setContentType("application/json; charset=utf-8");
                PrintWriter writer = response.getWriter();
                writer.print(JSONObject.toJSONString(new Response()));
                writer.close();
                response.flushBuffer();
                return false ;
            }else {
                // Other datasets continue to the controller mapped to this DELETE path.
                return true ;
            }
        }
        // Requests using any method other than DELETE are never altered.
        return true ;
    }
}
