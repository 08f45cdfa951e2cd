/*
 * Runs a revoke (Cancel) task on the shared data thread pool and keeps the task row and log table
 * current while it runs. The case id from the task's JSON parameter is used to load that case's
 * layer update records. Duplicates are removed by layer name and pre and post update times. Each
 * remaining record becomes a layer entry whose target is the source name plus a work-layer suffix
 * in the same database. Callbacks write messages and integer progress, collect per-layer log
 * records, and for each successful layer refresh the source layer's tile service and publish a
 * render index for the work layer. The task row is marked processing first, then finished as
 * succeeded or failed with the records as JSON.
 */
package com.garralin.webstore.update.manager.task;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.UpdateCaseInfo;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.dto.param.RevokeTaskParameter;
import com.garralin.webstore.update.entity.UpdateTask;
import com.garralin.webstore.update.entity.UpdateTaskLog;
import com.garralin.webstore.update.manager.DataUpdater;
import com.garralin.webstore.update.manager.DataUpdaterFactory;
import com.garralin.webstore.update.manager.VTileRenderIndexUpdater;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Handles only tasks whose type resolves to Cancel.
 */
public class RevokeTaskExecutor implements IUpdateTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(RevokeTaskExecutor.class);

    private final UpdateTaskDao updateTaskDao = SpringContextUtil.getBean(UpdateTaskDao.class);
    private final ThreadPoolTaskExecutor executor = SpringContextUtil.getBean("threadPoolTaskExecutorData", ThreadPoolTaskExecutor.class);

    private final UpdateCaseInfoDao updateCaseInfoDao = SpringContextUtil.getBean(UpdateCaseInfoDao.class);

    private final LayerUpdateInfoDao layerUpdateInfoDao = SpringContextUtil.getBean(LayerUpdateInfoDao.class);
    private final UpdateTaskLogDao updateTaskLogDao = SpringContextUtil.getBean(UpdateTaskLogDao.class);

    private final LayerVersionKeyInfoDao versionKeyInfoDao =SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);

    private final RenderIndexService renderIndexService = SpringContextUtil.getBean(RenderIndexService.class);

    /**
     * Set by completeUpdater from the first update record and then read by getLayers and
     * layerUpdateFinished, so completeUpdater must run before either of them.
     */
    private String targetDbKey;
    private final DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);

    /**
     * Set in doExecute so the per-layer callback can tag its log rows.
     */
    private Long taskId;


    @Override
    public void execute(UpdateTask updateTask) {
        // Read on the calling thread and attached to the pool thread for the job's duration, then
        // removed in the finally block.
        LoginUserInfo loginUser = ThreadLocalUtil.getCurrentUser();
        executor.execute(() -> {
            if (loginUser != null) {
                ThreadLocalUtil.addCurrentUser(loginUser);
            }

            try {
                doExecute(updateTask);
            } finally {
                if (loginUser != null) {
                    ThreadLocalUtil.removeUser();
                }
            }
        });


    }

    /**
     * 执行撤销任务
     * @param updateTask 已持久化的更新任务实体
     */
    private void doExecute(UpdateTask updateTask) {
        // Sets taskId before any callback can use it.
        taskId = updateTask.getId();
        //返回的progress信息不是百分比数字，而是进度数，因此需要计算总进度数
        AtomicInteger totalCount = new AtomicInteger();
        AtomicReference<List<LayerUpdateLogRecord>> logRecords = new AtomicReference<>(new ArrayList<>());

        UpdateTaskTypeEnum taskType = UpdateTaskTypeEnum.getByValue(updateTask.getTaskType());
        AtomicReference<SpatioTemporalDatasetInfo> curStDatasetInfo = new AtomicReference<>(new SpatioTemporalDatasetInfo());

        // Any other task type returns without changing the task row.
        if (taskType == UpdateTaskTypeEnum.Cancel) {

            boolean success = false;
            try {
                //1.标记开始
                updateTask.setStatus(TaskStatusEnum.Processing.getValue());
                updateTask.setStartTime(new Date());
                updateTask.setEndTime(null);

                updateTaskDao.updateByPrimaryKey(updateTask);

                String taskParameter = updateTask.getParam();
                RevokeTaskParameter revokeTaskParameter = JSONObject.parseObject(taskParameter, RevokeTaskParameter.class);
                // A missing parameter or case id throws, and the catch below records the message
                // and leaves the task as failed.
                if (revokeTaskParameter == null || revokeTaskParameter.getCaseId() == null) {
                    throw new RuntimeException("CaseID为空，无法撤销！");
                }

                DataUpdater dataUpdater = DataUpdaterFactory.createRevokeDataUpdater();
                // completeUpdater throws when the case has no update records, so the first-layer
                // lookup on the next line always has an element.
                completeUpdater(revokeTaskParameter.getCaseId(), dataUpdater);
                curStDatasetInfo.set(dataUpdater.getLayers().get(0));

                //2.分别对几个事件做出处理
                dataUpdater.progressMessageChanged = (msg) ->{
                    UpdateTaskLog updateTaskLog = new UpdateTaskLog();
                    updateTaskLog.setTaskId(updateTask.getId());
                    updateTaskLog.setTime(new Date());
                    // Unlike the import path, messages are labelled with the current source layer
                    // name only.
                    updateTaskLog.setLayerName(curStDatasetInfo.get().getSourceLayerName());
                    updateTaskLog.setContent(msg);
                    updateTaskLogDao.insert(updateTaskLog);
                };
                dataUpdater.progressCountChanged = totalCount::set;
                dataUpdater.progressPositionChanged = (value) ->{
                    // Integer arithmetic that multiplies first, so position 25 of 200 gives 2500 /
                    // 200 = 12 instead of truncating the ratio to 0.
                    updateTask.setProgress(value.intValue() * 100 / totalCount.get());
                    updateTaskDao.updateByPrimaryKey(updateTask);
                };
                dataUpdater.layerUpdateChanged = curStDatasetInfo::set;
                // Only collects the record and hands it on; no grouping by target is done on this
                // path.
                dataUpdater.layerUpdateFinished = (info, logRecord) -> {
                    logRecords.get().add(logRecord);
                    this.layerUpdateFinished(info, logRecord);
                };

                //3.启动更新
                success = dataUpdater.run();
            }catch (Exception e){
                log.error(e.getMessage(), e);
                UpdateTaskLog updateTaskLog = new UpdateTaskLog();
                updateTaskLog.setTaskId(updateTask.getId());
                updateTaskLog.setTime(new Date());
                updateTaskLog.setLayerName(updateTask.getName());
                updateTaskLog.setContent(e.getMessage());
                // The failure is logged under the task's name; records gathered before the
                // exception are still saved in the finally block.
                updateTaskLogDao.insert(updateTaskLog);
            }finally {
                //完成任务
                updateTask.setSucceed(success?1:0);
                // Runs on both paths, so the task always ends with an end time and a finished
                // status.
                updateTask.setStatus(success? TaskStatusEnum.FinishedSuccessed.getValue() : TaskStatusEnum.FinishedFailed.getValue());
                updateTask.setEndTime(new Date());
                updateTask.setLog(JSONObject.toJSONString(logRecords.get()));
                updateTaskDao.updateByPrimaryKey(updateTask);
            }
        }
    }

    /**
     * 完成updater，主要是layers信息和dbKey信息
     * @param caseId 更新案例ID
     * @param dataUpdater updater对象
     */
    private void completeUpdater(Long caseId, DataUpdater dataUpdater) {
        // The case row is loaded only to reach its id for the record lookup; the dataset records
        // are looked up by that id.
        UpdateCaseInfo caseInfo = updateCaseInfoDao.selectByPrimaryKey(caseId);
        List<LayerUpdateInfo> infos = layerUpdateInfoDao.selectByTaskID(caseInfo.getId());

        // A case can hold repeated records for the same layer and time pair, and only one entry
        // per pair is kept.
        List<LayerUpdateInfo> currentUpdateInfos = this.getDistinctRegionUpdateTimeInfo(infos);

        if(currentUpdateInfos.size() > 0)
        {
            //解析目标库key
            String datasetId = currentUpdateInfos.get(0).getDatasetId();
            // The database key is taken from the first record's dataset id and applied to every
            // layer of the revoke.
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
            targetDbKey = datasetNameInfo.getDsKey();

            dataUpdater.setTargetDbKey(targetDbKey);
            // The updater receives the case id from the first record as its update task id.
            dataUpdater.setUpdateTaskId(currentUpdateInfos.get(0).getCaseId());
            List<SpatioTemporalDatasetInfo> spatioTemporalDatasetInfos = getLayers(currentUpdateInfos);

            dataUpdater.setLayers(spatioTemporalDatasetInfos);

        }
        else
        {
            // No remaining update records means there is nothing to revoke, so the task fails with
            // this message.
            throw new RuntimeException("图层更新记录丢失！");
        }
    }

    /**
     * 按图层名称及前后更新时间去重
     * @param source 数据库查询的影像更新记录
     * @return List<LayerUpdateInfo>
     */
    private List<LayerUpdateInfo> getDistinctRegionUpdateTimeInfo(List<LayerUpdateInfo> source) {
        // Keeps the first record for each combination of layer name, post time and pre time as
        // compared in the predicate, preserving the original order; each item is checked against
        // every kept item.
        List<LayerUpdateInfo> result = new ArrayList<>();
        for (LayerUpdateInfo item:
                source) {
            boolean exist = result.stream().anyMatch(p -> p.getLayerName().equals(item.getLayerName()) && p.getPostDateTime() == item.getPostDateTime()
                    && p.getPreDateTime() == item.getPreDateTime());
            if(!exist){
                result.add(item);
            }
        }

        return result;

    }

    /**
     * 获取本次任务需要撤销目标图层，区分源图层和目标图层
     * @param source 待撤销记录
     * @return 待更新的源图层和目标图层集合
     */
    private List<SpatioTemporalDatasetInfo> getLayers(List<LayerUpdateInfo> source){
        // Source is the recorded layer; target is its work layer in the database from targetDbKey.
        List<SpatioTemporalDatasetInfo> spatioTemporalDatasetInfos = new ArrayList<>();
        for (LayerUpdateInfo info:source) {
            SpatioTemporalDatasetInfo layer = new SpatioTemporalDatasetInfo();

            //源图层ID  目标图层ID,目标图层名称
            layer.setSourceLayerName(info.getLayerName());

            // The target is named by appending the work-layer suffix to the source name.
            String targetLayerName = info.getLayerName() + UpdateFieldConstant.ST_WORK_LAYER_SUFFIX;
            layer.setTargetLayerName(targetLayerName);

            //构造目标图层名称
            String fullName = targetLayerName.contains(".") ? targetLayerName : ("public."+targetLayerName);
            // A name without a schema is given the public schema before the id is built, as in the
            // import path.
            String targetLayerId = DatasetUtil.getDatasetId(targetDbKey, DatasetTypeEnum.FeatureClass, fullName);
            layer.setTargetLayerId(targetLayerId);

            spatioTemporalDatasetInfos.add(layer);
        }

        return spatioTemporalDatasetInfos;
    }

    /**
     * Called once per finished layer; failures here are written to the task log and do not change
     * the task's result.
     */
    private void layerUpdateFinished(SpatioTemporalDatasetInfo info, LayerUpdateLogRecord logRecord){
        try {
            if (StringUtil.isNotEmpty(logRecord.getLogInfo())) {
                UpdateTaskLog updateTaskLog = new UpdateTaskLog();
                updateTaskLog.setTaskId(taskId);
                updateTaskLog.setTime(new Date());
                updateTaskLog.setLayerName(logRecord.getSrcLayerName());
                updateTaskLog.setContent(logRecord.getLogInfo());
                updateTaskLogDao.insert(updateTaskLog);
            }

            if(logRecord.getSuccess()){
                //更新成功，发布数据图层索引
                String layerId = DatasetUtil.getDatasetId(targetDbKey, DatasetTypeEnum.FeatureClass, "public." + info.getSourceLayerName());
                DatasetRenderDTO render = dataSourceManager.getDatasetRender(layerId);
                // Only a source layer that already has a render configuration gets its tile
                // service refreshed.
                if(render != null){
                    //设置渲染要素过滤
                    VTileRenderIndexUpdater vTileUpdater = new VTileRenderIndexUpdater();
                    vTileUpdater.updateVTileService(render, logRecord);
                }

                // The service name is the lower-case pinyin of the work layer name, cut to 60
                // characters, as on the import path.
                String serviceName = PinyinUtil.convertToPinYin(info.getTargetLayerName()).toLowerCase(Locale.ROOT);
                if (serviceName.length() > 60) {
                    serviceName = serviceName.substring(0, 60);
                }
                // Unlike the import path, the map-cache flag is not set on this request.
                VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                serviceCreateDTO.setServiceName(serviceName);
                String workLayerId = info.getTargetLayerId();
                // The new render index points at the work layer's dataset id built in getLayers.
                serviceCreateDTO.setDatasetId(workLayerId);
                //发布服务
                renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            }
        }catch (Exception e){
            // The exception goes only to the task log table, not to the logger, and it is labelled
            // with the record's source layer name.
            UpdateTaskLog updateTaskLog = new UpdateTaskLog();
            updateTaskLog.setTaskId(taskId);
            updateTaskLog.setTime(new Date());
            updateTaskLog.setLayerName(logRecord.getSrcLayerName());
            updateTaskLog.setContent(e.getMessage());
            updateTaskLogDao.insert(updateTaskLog);
        }

    }

}
