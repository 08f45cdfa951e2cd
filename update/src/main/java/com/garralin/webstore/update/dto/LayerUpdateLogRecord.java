/*
 * Holds the outcome of updating one layer: source and target names, a log message, a success flag,
 * feature counts, timestamps and the extent of changed data, with Lombok adding equals, hashCode
 * and toString.
 */
package com.garralin.webstore.update.dto;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import lombok.Data;

import java.util.Date;

/**
 * save log record for one layer
 */
@Data
public class LayerUpdateLogRecord {
    protected String srcLayerName;
    protected String tarLayerName;
    protected String logInfo;
    protected Boolean isSuccess;

    /**
     * Counts are Integer wrappers, so they stay null until assigned rather than defaulting to
     * zero.
     */
    public Integer addFeatureCount;
    public Integer delFeatureCount;
    public Integer updateFeatureCount;
    public Integer allFeatureCount;
    /**
     * Starts at the earliest representable Date, so any real update time compares after it when a
     * running maximum is kept.
     */
    public Date maxUpdateTime= new Date(Long.MIN_VALUE);
    public Date currentLayerTime;
    public IGeometry dataUpdateExtent;

    public String getSrcLayerName() {
        return srcLayerName;
    }

    public void setSrcLayerName(String srcLayerName) {
        this.srcLayerName = srcLayerName;
    }

    public String getTarLayerName() {
        return tarLayerName;
    }

    public void setTarLayerName(String tarLayerName) {
        this.tarLayerName = tarLayerName;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Returns null until a status is set.
     */
    public Boolean getSuccess() {
        return isSuccess;
    }

    public void setSuccess(Boolean success) {
        isSuccess = success;
    }
}
