/*
 * Pairs a source layer name with a target layer name and a time phase, and can check that all
 * three are set.
 */
package com.garralin.webstore.update.dto.param;

import com.garralin.adf.dms.common.util.StringUtil;
import lombok.Data;

import java.util.Date;

@Data
public class LayerRelationship {

    /**
     * True only when StringUtil.isEmpty rejects neither name and timePhase is non-null.
     */
    public boolean valid() {
        return !StringUtil.isEmpty(sourceLayerName) && !StringUtil.isEmpty(targetLayerName) && timePhase != null;
    }

    private String sourceLayerName;

    private String targetLayerName;

    private Date timePhase;
}
