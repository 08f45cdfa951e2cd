/*
 * Each static method returns a new instance of one DataUpdater subclass, so each call yields an
 * updater with its own layers, log records and listeners.
 */
package com.garralin.webstore.update.manager;

/**
 * 创建目标数据库的类型
 *
 */
public class DataUpdaterFactory {
    /**
     * 初始化数据更新工厂
     */
    public static DataUpdater createDataUpdater() {
        return new GarralinDataUpdater();
    }

    /**
     * 撤销用的
     */
    public static DataUpdater createRevokeDataUpdater() {
        return new GarralinDataUpdaterRevoke();
    }

    /**
     * 历史数据构建用的
     */
    public static DataUpdater createHistoryVersion() {
        return new GarralinDataUpdaterHistoryVer();
    }

    public static DataUpdater createVectorInput() {
        return new GarralinVectorInput();
    }
}
