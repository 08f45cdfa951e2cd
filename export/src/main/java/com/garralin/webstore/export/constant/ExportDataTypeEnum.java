/*
 * Codes for the kind of data an export task extracts. Vector, with value 0, is the only constant,
 * so getByValue returns null for every other code, and addTask refuses such a task.
 */
package com.garralin.webstore.export.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 提取的数据类型（目前只能提取矢量数据）
 */
public enum ExportDataTypeEnum implements IEnum {
    Vector("矢量数据", 0);

    private String description;
    private int value;

    ExportDataTypeEnum(String description, int value) {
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

    public static ExportDataTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ExportDataTypeEnum.class, value).orElse(null);
    }
}
