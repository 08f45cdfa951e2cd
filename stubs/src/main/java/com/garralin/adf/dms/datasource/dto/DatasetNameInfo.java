package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;

import lombok.Getter;

/**
 * Stand-in for the platform's parsed dataset id. An id is {@code dsKey:Type:name}, for example
 * {@code gw:FeatureClass:ROAD}: the geodatabase key, the DatasetTypeEnum constant and the dataset
 * name without the default schema (DatasetUtil composes it).
 */
@Getter
public class DatasetNameInfo {
    private final String dsKey;
    private final int type;
    private final String name;
    private final String shortName;

    public DatasetNameInfo(String datasetId) {
        String[] parts = datasetId == null ? new String[0] : datasetId.split(":", 3);
        DatasetTypeEnum typeEnum = null;
        try {
            typeEnum = parts.length == 3 ? DatasetTypeEnum.valueOf(parts[1]) : null;
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        if (typeEnum == null || parts[0].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("invalid dataset id: " + datasetId);
        }
        this.dsKey = parts[0];
        this.type = typeEnum.getValue();
        this.name = parts[2];
        this.shortName = name.substring(name.lastIndexOf('.') + 1);
    }
}
