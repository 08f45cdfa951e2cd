/*
 * Update task kinds, each with a Chinese description and a fixed integer code that IEnum lookups
 * match against.
 */
package com.garralin.webstore.update.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum UpdateTaskTypeEnum implements IEnum {

    /**
     * 增量更新
     */
    Update("增量更新", 0),

    /**
     * 版本注册
     */
    Register("版本注册", 1),

    /**
     * 更新撤销
     */
    Cancel("更新撤销", 2),
    /**
     * 本底入库
     */
    Input("本底入库", 3);

    private String description;
    private int value;

    UpdateTaskTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Looks up the constant whose getValue equals the code; an unmatched code such as 4 gives null
     * instead of an empty Optional.
     */
    public static UpdateTaskTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(UpdateTaskTypeEnum.class, value).orElse(null);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }
}
