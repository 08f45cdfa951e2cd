/*
 * Stores one update record row: its names and people, build time, a display filter, the affected
 * layer versions kept as one string, and a numeric type.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 更新记录信息
 *
 */
@Data
public class UpdateCaseInfo implements Serializable {

    private Long id;

    private String name;

    private String description;

    private String buildPerson;

    private Date buildTime;

    private String operator;

    private String displayFilter;

    private String layerVersions;

    private Integer type;
}
