package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;

/**
 * Stand-in engine: a feature dataset, a registry row that its feature classes name as parent.
 */
public class FeatureDataset extends GeoDataset implements IFeatureDataset {

    FeatureDataset(FeatureWorkspace workspace, GeoDatasetInfo info) {
        super(workspace, info);
    }

    @Override
    public void alterAliasName(String alias) {
        workspace.updateRegistry(info.name, "alias", alias);
        info.alias = alias;
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType type, String shapeFieldName,
            String subTypeFieldName) {
        return workspace.createFeatureClass(name, info.name, info.srid, fields, type, shapeFieldName, subTypeFieldName);
    }

    @Override
    public List<IGeoDataset> getSubsets() {
        return workspace.listDatasets(info.name);
    }
}
