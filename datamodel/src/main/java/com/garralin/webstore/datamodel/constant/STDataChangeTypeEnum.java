/*
 * Lists the five temporal-data change kinds, each with a display label and an integer code from 1
 * to 5 that is looked up through IEnum.
 */
package com.garralin.webstore.datamodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/*
 * 时态数据变更类型
 * */
public enum STDataChangeTypeEnum implements IEnum {
    Add("增加", 1),
    PropertyChange("属性修改", 2),
    ShapeChange("图形修改", 3),
    AllChange("图属修改", 4),
    Delete("删除", 5);

    STDataChangeTypeEnum(String desc, int value) {
        this.description = desc;
        this.value = value;
    }

    /**
     * Unknown codes do not fail: getByValue(9) falls back to Add, while getByValue(5) gives
     * Delete.
     */
    public static STDataChangeTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(STDataChangeTypeEnum.class, value).orElse(STDataChangeTypeEnum.Add);
    }

    private String description;
    private int value;

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }
}
