/*
 * Configures one update statistic: which dataset to count, which field to group by, and its place
 * in the order.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 更新统计配置
 *
 */
@Data
public class UpdateStatConfig implements Serializable {

    private String id;

    private String name;

    private String datasetId;

    private String groupField;

    private Integer order;
}
