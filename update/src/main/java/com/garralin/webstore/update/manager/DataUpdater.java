/*
 * Abstract base for updaters that process a list of layer descriptors against a target database
 * chosen by key. Callers configure an instance with setTargetDbKey, setLayers and setUpdateTaskId,
 * assign any listener fields, and then call run, which each subclass implements. While running, a
 * subclass reports through the null-checked invoke helpers and records per-layer results in
 * logRecords. The shared helpers write version metadata through the DAO beans: updateTimeSpan
 * moves a layer's version timestamp, and insertUpdateInfo writes one update record for a target
 * layer.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.manager.listener.ILayerUpdateChangedCallBack;
import com.garralin.webstore.update.manager.listener.ILayerUpdateFinishedCallBack;
import com.garralin.webstore.update.manager.listener.IProgressCallBack;
import com.garralin.webstore.update.manager.listener.IProgressMessageCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 数据更新基类
 *
 */
public abstract class DataUpdater {
    /**
     * The DAO and service beans are fetched from SpringContextUtil by field initializers, which
     * run during construction, so each updater instance resolves them when it is created and
     * subclasses inherit them ready to use.
     */
    protected final LayerVersionKeyInfoDao versionKeyInfoDao = SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);
    protected final LayerUpdateInfoDao layerUpdateInfoDao = SpringContextUtil.getBean(LayerUpdateInfoDao.class);
    protected final VersionHistoryInfoDao versionHistoryInfoDao = SpringContextUtil.getBean(VersionHistoryInfoDao.class);
    protected final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);

    /**
     * Read by the helpers here and by the history updater's run, so set it through setTargetDbKey
     * before either is used.
     */
    protected String dbKey; // 目标gw数据库Key
    protected List<SpatioTemporalDatasetInfo> layers; //业务图层列表
    private Date updateTime;
    /**
     * Written as the case id of each record that insertUpdateInfo inserts, and stays null there if
     * it was never set.
     */
    protected Long updateTaskId;
    private Integer featureDatasetId;
    protected List<Object> successfulResultObjects;

    private Map<String, String> extendFields;
    /**
     * Log records build up across runs unless a subclass clears them. The history updater clears
     * them at the start of run; GarralinDataUpdater does not.
     */
    protected List<LayerUpdateLogRecord> logRecords = new ArrayList<>();

    /**
     * 获取图层基本信息列表，每一个数据要素里面含有源图层名称和目标图层名称
     */
    public List<SpatioTemporalDatasetInfo> getLayers() {
        return this.layers;
    }

    public void setLayers(List<SpatioTemporalDatasetInfo> layers) {
        this.layers = layers;
    }

    public Long getUpdateTaskId() {
        return this.updateTaskId;
    }

    public void setUpdateTaskId(Long updateTaskId) {
        this.updateTaskId = updateTaskId;
    }

    /**
     * 定义事件:更新中消息或错误
     */
    public IProgressMessageCallBack progressMessageChanged;

    /**
     * 进度数据变化
     */
    public IProgressCallBack progressCountChanged;

    /**
     * 定义进度条位置变化一次事件：进一步
     */
    public IProgressCallBack progressPositionChanged;

    /**
     * Each invoke helper does nothing when its listener is unset, so every listener is optional
     * and can be assigned directly to the public field before run.
     */
    protected void invokeProgressMessageChanged(String sMessage) {
        if (progressMessageChanged != null) {
            progressMessageChanged.callBack(sMessage);
        }
    }

    protected void invokeProgressCountChanged(Integer iValue) {
        if (progressCountChanged != null) {
            progressCountChanged.callBack(iValue);
        }
    }

    protected void invokeProgressPositionChanged(Integer iValue) {
        if (progressPositionChanged != null) {
            progressPositionChanged.callBack(iValue);
        }
    }

    /**
     * 定义图层开始更新事件
     */
    public ILayerUpdateChangedCallBack layerUpdateChanged;

    protected void invokeLayerUpdateChanged(SpatioTemporalDatasetInfo stDataInfo) {
        if (null != layerUpdateChanged) {
            layerUpdateChanged.callBack(stDataInfo);
        }
    }

    /**
     * 定义图层完成更新事件
     */
    public ILayerUpdateFinishedCallBack layerUpdateFinished;

    protected void invokeLayerUpdateFinished(SpatioTemporalDatasetInfo stDataInfo, LayerUpdateLogRecord logRecord) {
        if (layerUpdateFinished != null) {
            layerUpdateFinished.callBack(stDataInfo, logRecord);
        }
    }

    protected DataUpdater() {
        // Each instance starts with its own list. GarralinDataUpdater replaces it again at the start
        // of each run.
        this.successfulResultObjects = new ArrayList<>();
    }

    public void setTargetDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    /**
     * Finds the version key record for the layer in the given database and overwrites its
     * timestamp with dt; if no record exists, nothing is written and no error is raised.
     */
    protected void updateTimeSpan(String dbKey, String layerName, Date dt) {
        LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByNonceLayer(dbKey, layerName);
        if (keyInfo != null) {
            keyInfo.setTimestamp(dt);
            versionKeyInfoDao.updateByPrimaryKey(keyInfo);
        }
    }

    /**
     * Builds and inserts one update record for the target layer, using this instance's dbKey and
     * updateTaskId, so both should be set first. The previous time comes from the layer's version
     * key timestamp, or is null when the layer has no key record yet.
     */
    protected LayerUpdateInfo insertUpdateInfo(SpatioTemporalDatasetInfo stDataInfo) {
        LayerVersionKeyInfo keyInfo = versionKeyInfoDao.selectByFeatureClassId(stDataInfo.getTargetLayerId());

        LayerUpdateInfo layerUpdateInfo = new LayerUpdateInfo();
        layerUpdateInfo.setDatabaseKey(this.dbKey);
        layerUpdateInfo.setDatasetName(stDataInfo.getTargetDatasetName());
        layerUpdateInfo.setLayerName(stDataInfo.getTargetLayerName());
        layerUpdateInfo.setCaseId(this.updateTaskId);
        layerUpdateInfo.setPreDateTime(keyInfo == null ? null : keyInfo.getTimestamp());
        try {
            // The post time is a far-future date parsed from a fixed string, which marks the
            // update as open-ended; if parsing threw, the record would be inserted without a post
            // time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            layerUpdateInfo.setPostDateTime(format.parse("9999-12-30"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        layerUpdateInfo.setDatasetId(stDataInfo.getTargetLayerId());
        layerUpdateInfoDao.insert(layerUpdateInfo);
        return layerUpdateInfo;
    }

    /**
     * 运行数据更新
     */
    public abstract boolean run();

}
