/*
 * Settings for one source layer written into a target dataset layer: names, unique-key field,
 * dataset handle, latest update time, change-type field and feature type.
 */
package com.garralin.webstore.update.dto;

import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import lombok.Data;

import java.util.Date;

@Data
public class SpatioTemporalDatasetInfo {

    /**
     * Starts as true unless a caller sets it otherwise.
     */
    private Boolean isCheck = true;

    private String frameName;

    private String sourceLayerName;

    // gdbName
    private String targetDatasetName;

    private String targetLayerName;

    private String targetLayerId;

    /**
     * 唯一标识字段
     */
    private String uniqueField = UpdateFieldConstant.ST_FIELD_GUID;

    // gdb或gpkg对象
    private Object datasetObj;

    /**
     * 当前操作图层最大更新时间
     */
    private Date time;

    /**
     * 变更类型字段名
     */
    private String updateTypeFld;

    /**
     * 要素类型
     */
    private FeatureType featureType;
}
