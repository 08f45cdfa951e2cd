/*
 * Task run states, each pairing a display label with an integer code from 0 (Ready) to 4
 * (FinishedFailed); getByValue maps a stored code back to its constant.
 */
package com.garralin.webstore.update.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 任务执行状态
 */
public enum TaskStatusEnum implements IEnum {
    Ready("待执行", 0), Waitting("排队等待中", 1), Processing("执行中", 2), FinishedSuccessed("执行成功", 3), FinishedFailed("执行失败",
            4);

    private String description;
    private int value;

    TaskStatusEnum(String description, int value) {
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

    /**
     * Any code that IEnum.getByValue does not resolve falls back to Ready.
     */
    public static TaskStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(TaskStatusEnum.class, value).orElse(TaskStatusEnum.Ready);
    }
}
