package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Stand-in for the platform's dataset kinds.
 */
public enum DatasetTypeEnum implements IEnum {
    FeatureDataset(1, "要素数据集"),
    FeatureClass(2, "要素类"),
    Table(3, "表"),
    TableView(4, "视图"),
    RasterDataset(5, "栅格数据集"),
    MosaicDataset(6, "镶嵌数据集"),
    TileDataset(7, "瓦片数据集"),
    ServiceDataset(8, "服务数据集");

    private final int value;
    private final String desc;

    DatasetTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /** The kind of that value, null when unknown. */
    public static DatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatasetTypeEnum.class, value).orElse(null);
    }
}
