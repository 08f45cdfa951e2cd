/*
 * Stores one distribution template row; layers is a single string here, not the DTO's typed list.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 数据分发模板
 *
 */
@Data
public class CmExtractTemplate implements Serializable {

    private String id;

    private String name;

    private String desc;

    private String layers;
}
