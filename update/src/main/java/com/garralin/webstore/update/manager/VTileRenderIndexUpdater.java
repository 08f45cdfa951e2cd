/*
 * Sends each dataset update extent to a vector-tile service for re-tiling, and logs that extent in
 * a spatial table. updateVTileService looks up the server from the render DTO's server key and
 * takes a VTileServer from it, either the server itself or the one inside an AtlasServer. It then
 * queues a tile-update task with the extent as WKT. recordUpdateExtent opens the workspace behind
 * the target layer, opens or creates the public.tboutput_elemap polygon table, and inserts one row
 * per call. The two public methods share only the Spring services and never call each other.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.geosrv.AtlasServer;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTileRenderIndexUpdater {
    private static final Logger log = LoggerFactory.getLogger(VTileRenderIndexUpdater.class);
    /**
     * Each service is looked up from the Spring context once, when an instance is constructed.
     */
    private final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    private final DataSourceService dataSourceService = SpringContextUtil.getBean(DataSourceService.class);
    private final GeoServerEngineService geoServerEngineService = SpringContextUtil.getBean(GeoServerEngineService.class);

    public void updateVTileService(DatasetRenderDTO datasetRenderDTO, LayerUpdateLogRecord logRecord) {
        // With no update extent there is nothing to re-tile, so the method returns without
        // contacting any server.
        if (logRecord.getDataUpdateExtent() == null) {
            return;
        }
        // A null, empty or whitespace-only server key names no service, so nothing is queued.
        if (StringUtil.isEmptyOrWhiteSpace(datasetRenderDTO.getServerKey())) {
            return;
        }
        DataSourceDTO serverSourceDTO = this.dataSourceService.getDataSourceDetail(datasetRenderDTO.getServerKey());
        IGeoServer geoServer = this.geoServerEngineService.getGeoServer(serverSourceDTO);
        VTileServer vtileServer;
        // Only these two server types yield a tile server; any other type is logged and skipped
        // without a task.
        if (geoServer instanceof AtlasServer) {
            vtileServer = ((AtlasServer) geoServer).getVTileServer();
        } else if (geoServer instanceof VTileServer) {
            vtileServer = (VTileServer) geoServer;
        } else {
            log.error("不支持的GeoServer类型");
            return;
        }

        String updateGeometry = logRecord.getDataUpdateExtent().toWkt();
        Date updateTime = logRecord.getMaxUpdateTime();
        // A record without an update time of its own (its maximum is still the earliest date)
        // takes the current time.
        if (updateTime == null || updateTime.getTime() == Long.MIN_VALUE) {
            updateTime = new Date();
        }
        // The task is keyed by service name and covers the changed polygon. Its time is the latest
        // data update, or the current time in the fallback case above.
        vtileServer.createUpdateTileTask(datasetRenderDTO.getServiceName(), updateGeometry, updateTime);
    }

    public void recordUpdateExtent(SpatioTemporalDatasetInfo info, LayerUpdateLogRecord logRecord) {
        try {
            // The data source key comes from the target layer id, so the log table lives in the
            // same database as the layer.
            String dsKey = new DatasetNameInfo(info.getTargetLayerId()).getDsKey();
            IFeatureWorkspace workspace = this.geoDatabaseService.openGeoWorkspace(dsKey);
            IFeatureClass fc = openUpdateFeatureClass(workspace);
            // A null here means the table could neither be opened nor created.
            if (fc == null) {
                log.error("public.tboutput_elemap打开失败");
                return;
            }
            // The check runs before the insert, so the new row never counts itself: f_first is 0
            // when the layer already had a row and 1 otherwise. The layer name is lowercased both
            // here and on insert so the two match.
            int first = workspace.dataExist("select f_targetlayer from public.tboutput_elemap where f_targetlayer=?", new Object[]{info.getTargetLayerName().toLowerCase()}) ? 0 : 1;
            IFeatureCursor cursor = fc.insertFeature();
            try {
                IFeature feature = fc.createFeature();
                feature.setGeometry(logRecord.getDataUpdateExtent());
                feature.setValue("f_targetlayer", info.getTargetLayerName().toLowerCase());
                feature.setValue("f_opertime", new Date());
                // The raw maximum update time is stored, even when it is null or the earliest
                // date, unlike the substitution in updateVTileService.
                feature.setValue("f_datatime", logRecord.getMaxUpdateTime());
                feature.setValue("f_first", first);
                cursor.insertFeature(feature);
                // Releasing and then nulling the cursor stops the finally block from releasing it
                // a second time. If the insert throws, the finally block still releases it.
                cursor.release();
                cursor = null;
            } finally {
                if (cursor != null) cursor.release();
            }
        } catch (Exception e) {
            log.error("更新范围记录异常", e);
        }
    }

    /**
     * The table is opened first without a lock, and it is created only if the open returns null.
     */
    private IFeatureClass openUpdateFeatureClass(IFeatureWorkspace workspace) {
        String tableName = "public.tboutput_elemap";
        IFeatureClass fc = workspace.openFeatureClass(tableName);
        if (fc != null) return fc;
        // The second open under the instance lock stops two threads on this object from both
        // creating the table.
        synchronized (this) {
            fc = workspace.openFeatureClass(tableName);
            if (fc != null) return fc;

            ISpatialReferenceSystem sp = SpatialReferenceSystemFunc.createSpatialReference(4490);
            IFields newFields = new Fields();
            newFields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Polygon, sp.getSrid()));
            newFields.addField(FieldUtil.buildObjectIdField("f_oid", "f_oid"));
            newFields.addField(new Field("f_targetlayer", "f_targetlayer", FieldType.String, 255));
            newFields.addField(new Field("f_source", "f_source", FieldType.String));
            newFields.addField(new Field("f_opertime", "f_opertime", FieldType.DateTime));
            newFields.addField(new Field("f_datatime", "f_datatime", FieldType.DateTime));
            newFields.addField(new Field("f_first", "f_first", FieldType.Short));
            fc = workspace.createFeatureClass(tableName, newFields, FeatureType.Polygon, "shape", "");
            // The spatial index is built only when the table is created here; an existing table is
            // returned unchanged.
            if (fc != null) fc.createSpatialIndex();
            return fc;
        }
    }
}
