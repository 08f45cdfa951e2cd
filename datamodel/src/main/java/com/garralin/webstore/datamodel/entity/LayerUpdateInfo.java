/*
 * Serializable record of one layer update, with its case, dataset identifiers and two timestamps;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 图层更新信息
 *
 */
@Data
public class LayerUpdateInfo implements Serializable {

    private Long id;

    private Long caseId;

    private String layerName;

    private Date preDateTime;

    private Date postDateTime;

    private String datasetName;

    private String datasetId;

    private String databaseKey;
}
