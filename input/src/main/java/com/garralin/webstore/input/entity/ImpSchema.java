package com.garralin.webstore.input.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import java.io.Serializable;

/**
 * 入库方案
 */
@Data
public class ImpSchema implements Serializable {

    private Long id;

    /**
     * 方案名称（唯一）
     */
    private String name;

    /**
     * 方案分组
     */
    private String type;

    /**
     * 方案类别
     */
    private String category;

    /**
     * 入库插件id
     */
    private Long pluginId;

    /**
     * 是否通用方案
     */
    private Boolean general;

    /**
     * 方案参数：dsKey 目标库，featureDatasetName 目标要素数据集，metaTableName 元数据表，scale 比例尺，
     * dataType 数据类型，skipRepeated 跳过重复图幅
     */
    private JSONObject params;
}
