/*
 * Codes for how an export task picks its units. Frame (0) makes one unit per frame number of an
 * index layer, and Range (1) makes one unit from a WKT polygon. getByValue returns null for any
 * other code or for null.
 */
package com.garralin.webstore.export.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 提取方式：按图幅（接图表中的图幅范围）或按范围（WKT）
 */
public enum ExportTaskTypeEnum implements IEnum {
    Frame("按图幅提取", 0), Range("按范围提取", 1);

    private String description;
    private int value;

    ExportTaskTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }

    public static ExportTaskTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ExportTaskTypeEnum.class, value).orElse(null);
    }
}
