/*
 * Serializable record linking a layer and its dataset to a unique field and a version string at a
 * timestamp; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 图层自增ID字段更新记录信息
 *
 */
@Data
public class LayerVersionKeyInfo implements Serializable {

    private Long id;

    private String datasetId;

    private String dsKey;

    private String layerName;

    private String workLayer;

    private String uniqueField;

    private String spatial;

    private String scale;

    private String versionInfo;

    private Date timestamp;
}
