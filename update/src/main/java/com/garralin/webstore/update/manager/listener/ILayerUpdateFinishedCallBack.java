/*
 * Single-method callback contract that gives an implementation a SpatioTemporalDatasetInfo paired
 * with a LayerUpdateLogRecord in one call.
 */
package com.garralin.webstore.update.manager.listener;

import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;

public interface ILayerUpdateFinishedCallBack {
    void callBack(SpatioTemporalDatasetInfo layerInfo, LayerUpdateLogRecord logRecord);
}
