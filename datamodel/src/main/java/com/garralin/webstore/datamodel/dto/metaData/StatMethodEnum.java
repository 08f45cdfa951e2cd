/*
 * Lists the statistic methods. Each constant pairs a Chinese description with an integer code, and
 * getByValue maps a code back to its constant.
 */
package com.garralin.webstore.datamodel.dto.metaData;

import com.garralin.adf.gis.basic.IEnum;

public enum StatMethodEnum implements IEnum {
    Number("数量", 0),
    Sum("总和", 1),
    Max("最大值", 2),
    /**
     * No constant uses code 3.
     */
    Min("最小值", 4),
    Average("平均值", 5),
    UniqueNumber("唯一值数量", 6);

    private String description;
    private int value;

    StatMethodEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDesc(){
        return description;
    }

    /**
     * Returns null rather than an empty Optional when no constant matches the code.
     */
    public static StatMethodEnum getByValue(Integer value) {
        return IEnum.getByValue(StatMethodEnum.class, value).orElse(null);
    }
}
