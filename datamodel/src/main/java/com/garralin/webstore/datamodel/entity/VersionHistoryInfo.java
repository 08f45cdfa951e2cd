/*
 * Stores one historical layer version: its key and names, the layer and dataset it belongs to,
 * when it starts, and a description.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 图层历史版本信息
 *
 */
@Data
public class VersionHistoryInfo implements Serializable {

    private Long id;

    private Long versionKey;

    private String versionName;

    private String versionAliasName;

    private String layerName;

    private String datasetId;

    private Date startTime;

    private String description;
}
