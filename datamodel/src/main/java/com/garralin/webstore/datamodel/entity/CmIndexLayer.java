/*
 * Stores one index layer: its dataset, name, scale, and the field holding each feature's map
 * number.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 接图表
 *
 */
@Data
public class CmIndexLayer implements Serializable {

    private Long id;

    private String datasetId;

    private String name;

    private String scale;

    private String mapNumberField;
}
