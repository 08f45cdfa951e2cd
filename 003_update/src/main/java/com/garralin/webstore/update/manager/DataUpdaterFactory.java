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
        // Each call returns a new instance. Updaters hold per-run state such as layers, logs and
        // callbacks, so one instance should not be shared between runs.
        DataUpdater updater = new GarralinDataUpdater();
        return updater;
    }

    /**
     * 撤销用的
     */
    public static DataUpdater createRevokeDataUpdater() {
        DataUpdater updater = new GarralinDataUpdaterRevoke();
        return updater;
    }

    /**
     * 历史数据构建用的
     */
    public static DataUpdater createHistoryVersion() {
        DataUpdater updater = new GarralinDataUpdaterHistoryVer();
        return updater;
    }

    public static DataUpdater createVectorInput() {
        DataUpdater updater = new GarralinVectorInput();
        return updater;
    }
}
