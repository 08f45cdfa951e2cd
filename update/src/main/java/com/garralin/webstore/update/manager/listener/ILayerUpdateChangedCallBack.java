/*
 * Single-method callback contract that hands one SpatioTemporalDatasetInfo to an implementation.
 */
package com.garralin.webstore.update.manager.listener;

import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;

public interface ILayerUpdateChangedCallBack {
    void callBack(SpatioTemporalDatasetInfo layerInfo);
}
