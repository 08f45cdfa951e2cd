/*
 * Extends the feature result with one date, named timeSpan; Lombok generates accessors.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal.query;

import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import lombok.Data;

import java.util.Date;

@Data
public class FeatureUpdateInfo extends FeatureResult {
    private Date timeSpan;
}
