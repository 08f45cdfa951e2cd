package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;

/**
 * Stand-in engine: a dataset of the registry of a workspace. The getters beyond IGeoDataset serve
 * the data-source services of the stand-in.
 */
public abstract class GeoDataset implements IGeoDataset {
    final FeatureWorkspace workspace;
    final GeoDatasetInfo info;

    GeoDataset(FeatureWorkspace workspace, GeoDatasetInfo info) {
        this.workspace = workspace;
        this.info = info;
    }

    @Override
    public String getName() {
        return info.name;
    }

    /** The alias, or the name when no alias is set. */
    public String getAliasName() {
        return info.alias == null || info.alias.isEmpty() ? info.name : info.alias;
    }

    /** The name of the feature dataset holding this one, null at the top. */
    public String getParentName() {
        return info.parent;
    }

    public String getDataPhase() {
        return info.dataPhase;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return SpatialReferenceSystemFunc.createSpatialReference(info.srid);
    }
}
