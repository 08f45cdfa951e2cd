/*
 * Names the three levels a task log line can belong to, each with a display text and the integer
 * stored in the log's itemType. getByValue returns null when no constant matches.
 */
package com.garralin.webstore.input.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 任务日志所属的层级：任务、任务单元、数据
 */
public enum TaskItemTypeEnum implements IEnum {
    /**
     * The numbers are passed explicitly, so stored values do not depend on declaration order.
     */
    Task("任务", 0), Unit("任务单元", 1), Data("数据", 2);

    private String description;
    private int value;

    TaskItemTypeEnum(String description, int value) {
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

    public static TaskItemTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(TaskItemTypeEnum.class, value).orElse(null);
    }
}
