/*
 * Import plugin row. The executor reads only onlyMeta and treats null as false.
 */
package com.garralin.webstore.input.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 入库插件
 */
@Data
public class ImpPlugin implements Serializable {

    private Long id;

    /**
     * 插件名称
     */
    private String name;

    /**
     * 分组名称
     */
    private String groupName;

    /**
     * 只入库元数据
     */
    private Boolean onlyMeta;
}
