/*
 * Applies change records from a source feature class to a target geodatabase. Each change lands in
 * the current-state layer and is also written as a history row in an incremental work layer. A
 * caller sets the change-type field, update-time field and code map, calls setGwWorkspace to open
 * the target database, then calls update. update validates both layers through checkAndInitDataset
 * and opens edit sessions. It then scans source features matching the change filter and dispatches
 * each to addFeature, modifyFeature or deleteFeature by its change code; all three write history
 * rows through insert2WorkDataset. Shared insert cursors and two envelope accumulators live in
 * fields for one run, and update closes the workspace on each of its return paths, so
 * setGwWorkspace must be called again before another update.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.webstore.datamodel.constant.STDataChangeTypeEnum;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.update.constant.MyTuple;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.manager.listener.IProgressMessageCallBack;
import com.garralin.webstore.update.util.CopyFeatureHelper;
import com.garralin.webstore.update.util.DataUpdateHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 新老数据更新及历史数据保存类
 *
 */
public class LayerUpdater {
    /**
     * Fetched from the Spring context in the constructor; used only to load the layer's version
     * key info by target layer id, which supplies the unique field and the work layer name.
     */
    protected final LayerVersionKeyInfoDao versionKeyInfoDao;

    protected final GeoDatabaseService geoDatabaseService;

    /**
     * Opened by setGwWorkspace and closed at the end of each update call, so it must be reopened
     * before update runs again.
     */
    protected IFeatureWorkspace gwWorkspace;
    protected String dbKey;

    /**
     * Name of the source field holding the change code; must be set before update because
     * checkAndInitDataset, the query filter and the scan loop all read it. It is also written onto
     * current-state features on a shape-only change.
     */
    private String fldChangeType;
    private String fldUpdateTime;
    /**
     * Maps each change type to a semicolon-separated list of codes, as parsed by getChangeType; it
     * is also passed to the helper that builds the source query filter.
     */
    private Map<STDataChangeTypeEnum, String> dicUpdateValue;
    protected IFeatureClass sourceFc;
    /**
     * Current-state layer, opened under the target layer name; adds, edits and deletes land here.
     */
    protected IFeatureClass nonceFc;
    /**
     * Incremental work layer named by the version key info; every successful change appends a
     * history row here.
     */
    protected IFeatureClass workFc;
    /**
     * Custom fields of the current-state layer, used when copying features in addFeature,
     * modifyFeature and insert2WorkDataset.
     */
    protected List<String> cmCustomFields;
    /**
     * Field that matches a source feature to its current-state counterpart; checkAndInitDataset
     * rejects a blank name or one the source layer lacks.
     */
    protected String uniqueField;

    protected SpatioTemporalDatasetInfo stDataInfo;
    protected LayerVersionKeyInfo versionKeyInfo;

    /**
     * Open only while update scans features; addFeature and insert2WorkDataset write through them,
     * so calling those outside update finds them null.
     */
    protected IFeatureCursor nonceInsertCursor;
    protected IFeatureCursor workInsertCursor;

    /**
     * Envelope accumulators started inverted in checkAndInitDataset, grown as features are
     * written, then merged into each layer's stored extent by updateExtent.
     */
    protected IEnvelope dataExtentOfNonce;
    protected IEnvelope dataExtentOfWork;

    //region 从外部进行赋值
    public Long updateTaskId;
    /**
     * Extra condition handed to the helper that builds the source query filter together with the
     * change codes.
     */
    public String filter;
    /**
     * Field name to value pairs stamped onto added and modified current-state features and onto
     * history rows that are neither baseline nor Delete.
     */
    public Map<String, String> extendFields;
    /**
     * Optional listener for per-feature failure messages; invokeProgressMessageChanged skips it
     * when null.
     */
    public IProgressMessageCallBack progressMessageChanged;
    //endregion

    //region 属性
    public String getFldChangeType() {
        return fldChangeType;
    }

    public void setFldChangeType(String fldChangeType) {
        this.fldChangeType = fldChangeType;
    }

    public String getFldUpdateTime() {
        return fldUpdateTime;
    }

    public void setFldUpdateTime(String fldUpdateTime) {
        this.fldUpdateTime = fldUpdateTime;
    }

    public Map<STDataChangeTypeEnum, String> getDicUpdateValue() {
        return dicUpdateValue;
    }

    public void setDicUpdateValue(Map<STDataChangeTypeEnum, String> dicUpdateValue) {
        this.dicUpdateValue = dicUpdateValue;
    }
    //endregion

    public LayerUpdater() {
        // Both services come from the Spring context, so the updater can only be built once the
        // application context is available.
        this.versionKeyInfoDao = SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);
        this.geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    }

    /**
     * 打开落库服务的连接
     *
     * @param targetDatabaseKey 目标服务key
     */
    public void setGwWorkspace(String targetDatabaseKey) {
        this.dbKey = targetDatabaseKey;

        // Looks up connection details for the key through the datasource service, then opens the
        // geodatabase from them; the key itself is kept in dbKey.
        DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(targetDatabaseKey);
        this.gwWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
    }

    /**
     * 将标准数据筛选出的要素更新至落库服务对应图层
     *
     * @param stDataInfo 图层信息
     * @param logRecord  记录
     */
    public void update(SpatioTemporalDatasetInfo stDataInfo, LayerUpdateLogRecord logRecord) {
        this.stDataInfo = stDataInfo;
        // Per-run counters; allFeaCount includes features skipped for a missing or unknown change
        // code or a missing time, so those count as failures in the final tally.
        int addFeaCount = 0;
        int delFeaCount = 0;
        int updateFeaCount = 0;
        int allFeaCount = 0;

        // Reset before any check so an early return leaves the record marked failed with zero
        // counts and only the log text set by the failing step.
        logRecord.setSuccess(false);
        logRecord.addFeatureCount = 0;
        logRecord.delFeatureCount = 0;
        logRecord.updateFeatureCount = 0;
        logRecord.allFeatureCount = 0;

        //图层和服务打开检查
        if (!checkAndInitDataset(logRecord)) {
            if (this.gwWorkspace != null) {
                this.gwWorkspace.close();
            }
            return;
        }

        //开启编辑图层
        if (!startEdit(logRecord)) {
            // Only the current-state session is ended here, without saving; when the work layer is
            // the one that failed to start, the current-state session that did start is discarded
            // this way.
            CopyFeatureHelper.stopEdit(nonceFc, false);
            this.gwWorkspace.close();
            return;
        }

        // The year-1000 value acts as a floor so the first applied feature time always replaces
        // it; if parsing fails the floor stays at the current time.
        Date maxFeatureUpdateTime = new Date();
        try {
            maxFeatureUpdateTime = new SimpleDateFormat("yyyy-MM-dd").parse("1000-1-1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // After the loop the later of this timestamp and the newest applied feature time becomes
        // maxUpdateTime, so if no feature is applied maxUpdateTime equals this timestamp.
        Date currentLayerTimeStamp = versionKeyInfo.getTimestamp();

        boolean hasException = false;
        nonceInsertCursor = null;
        workInsertCursor = null;
        IQueryFilter queryFilter = getUpdateQueryFilter(sourceFc);
        IFeatureCursor sourceCursor = sourceFc.searchFeature(queryFilter);
        if (sourceCursor == null) {
            logRecord.setLogInfo(String.format("图层%s查询失败,查询条件:%s", stDataInfo.getSourceLayerName(), queryFilter.getWhereClause()));
            CopyFeatureHelper.stopEdit(nonceFc, false);
            CopyFeatureHelper.stopEdit(workFc, false);
            this.gwWorkspace.close();
            return;
        }
        try {
            // Indexes are resolved once from the cursor's fields and reused for every feature;
            // checkAndInitDataset has already confirmed both fields exist on the source layer.
            int changeTypeIndex = sourceCursor.getFields().findFieldIndex(fldChangeType);
            int changeTimeIndex = sourceCursor.getFields().findFieldIndex(fldUpdateTime);
            this.stDataInfo.setUpdateTypeFld(fldChangeType);//记录更新变化字段
            this.stDataInfo.setFeatureType(sourceFc.getFeatureType());//记录变化要素的类型
            // Both insert cursors are opened here and shared with addFeature and
            // insert2WorkDataset for the whole scan.
            this.nonceInsertCursor = nonceFc.insertFeature();
            this.workInsertCursor = workFc.insertFeature();
            IFeature feature = sourceCursor.nextFeature();
            while (feature != null) {
                allFeaCount++;
                Object changeValue = feature.getValue(changeTypeIndex);
                // Features with no change code, or a code matching no configured type, are skipped
                // without a message but still count toward allFeaCount.
                if (changeValue == null) {
                    feature = sourceCursor.nextFeature();
                    continue;
                }

                STDataChangeTypeEnum changeType = getChangeType(changeValue.toString());
                if (changeType == null) {
                    feature = sourceCursor.nextFeature();
                    continue;
                }

                // The time field must hold a Date; any other type throws ClassCastException, which
                // the catch below turns into a run whose edits are not saved.
                Date updateDateTime = (Date) feature.getValue(changeTimeIndex);
                if (updateDateTime == null) {
                    String msg = String.format("图层%s的OID为%s的要素更新时间字段值异常。", this.stDataInfo.getSourceLayerName(), feature.getObjectId());
                    invokeProgressMessageChanged(msg);
                    feature = sourceCursor.nextFeature();
                    continue;
                }

                // Each branch bumps its counter only when the handler reports success; a failure
                // message goes to the listener and the scan continues, while an exception thrown
                // by a handler ends the whole scan.
                MyTuple<Boolean, String> saveResult;
                switch (changeType) {
                    case Add:
                        saveResult = this.addFeature(feature, updateDateTime);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else {
                            addFeaCount++;
                        }
                        break;
                    case PropertyChange:
                        // PropertyChange copies attributes only, ShapeChange geometry only,
                        // AllChange both, selected by the last two boolean arguments.
                        saveResult = this.modifyFeature(feature, updateDateTime, changeType, changeValue.toString(), true, false);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else
                            updateFeaCount++;
                        break;
                    case ShapeChange:
                        saveResult = this.modifyFeature(feature, updateDateTime, changeType, changeValue.toString(), false, true);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else
                            updateFeaCount++;
                        break;
                    case AllChange:
                        saveResult = this.modifyFeature(feature, updateDateTime, changeType, changeValue.toString(), true, true);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else
                            updateFeaCount++;
                        break;
                    case Delete:
                        saveResult = this.deleteFeature(feature, updateDateTime);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else
                            delFeaCount++;
                        break;
                    default:
                        saveResult = new MyTuple<>(false, "更新类型错误：" + changeType.getDesc());
                        break;
                }

                //更新成功后，记录最大更新时间
                if (saveResult.item1) {
                    if (updateDateTime.after(maxFeatureUpdateTime)) {
                        maxFeatureUpdateTime = updateDateTime;
                    }
                }
                feature = sourceCursor.nextFeature();
            }
            // Released and nulled here so the finally block does not release them a second time.
            this.nonceInsertCursor.release();
            this.workInsertCursor.release();
            this.nonceInsertCursor = null;
            this.workInsertCursor = null;

            // Snapshot taken before updateExtent, so the record holds only the work-layer envelope
            // gathered in this run.
            logRecord.dataUpdateExtent = dataExtentOfWork == null ? null : GeometryFunc.createGeometry(dataExtentOfWork.toWkt());
            //更新数据范围
            updateExtent();
            maxFeatureUpdateTime = currentLayerTimeStamp.after(maxFeatureUpdateTime) ? currentLayerTimeStamp : maxFeatureUpdateTime;

            logRecord.addFeatureCount = addFeaCount;
            logRecord.delFeatureCount = delFeaCount;
            logRecord.updateFeatureCount = updateFeaCount;
            logRecord.allFeatureCount = allFeaCount;
            // Success means every scanned feature was applied. Example: 10 scanned, 6 added, 2
            // modified, 1 deleted leaves 1 failed, so success is false and the log reports 1
            // failure.
            logRecord.setSuccess(allFeaCount - addFeaCount - updateFeaCount - delFeaCount == 0);
            logRecord.setLogInfo(String.format("增加%d条要素，修改%d条要素，删除%d条要素，失败%d条要素", addFeaCount, updateFeaCount, delFeaCount, allFeaCount - addFeaCount - updateFeaCount - delFeaCount));
            logRecord.currentLayerTime = currentLayerTimeStamp;
            logRecord.maxUpdateTime = maxFeatureUpdateTime;
        } catch (Exception e) {
            // Any exception sets hasException, making the finally block end both edit sessions
            // without saving; the counts in the record stay at zero.
            e.printStackTrace();
            logRecord.setLogInfo(String.format("图层%s更新过程中出现错误：%s", this.stDataInfo.getTargetLayerName(), e.getMessage()));
            hasException = true;
        } finally {
            if (sourceCursor != null)
                sourceCursor.release();
            if (this.nonceInsertCursor != null)
                this.nonceInsertCursor.release();
            if (this.workInsertCursor != null)
                this.workInsertCursor.release();
            this.nonceInsertCursor = null;
            this.workInsertCursor = null;

            // Edits are saved only when the loop finished without exception; per-feature failures
            // reported through MyTuple still let the other changes be saved.
            CopyFeatureHelper.stopEdit(nonceFc, !hasException);
            CopyFeatureHelper.stopEdit(workFc, !hasException);

            if (this.gwWorkspace != null) {
                this.gwWorkspace.close();
            }
        }
    }

    /**
     * 目标空间数据库、目标图层、时态和元信息图层、以及它们之间的联系检查
     *
     * @param logRecord 记录
     * @return 是否检查通过
     */
    protected Boolean checkAndInitDataset(LayerUpdateLogRecord logRecord) {
        // 图层检查
        this.sourceFc = (IFeatureClass) stDataInfo.getDatasetObj();
        // Each check returns at its first failure, so the order decides which problem is logged.
        if (this.sourceFc == null) {
            logRecord.setLogInfo(String.format("图层%s的数据源信息丢失。", stDataInfo.getSourceLayerName()));
            return false;
        }

        //元信息表中有无记录查询
        this.versionKeyInfo = this.versionKeyInfoDao.selectByFeatureClassId(this.stDataInfo.getTargetLayerId());
        // Version key info is looked up by target layer id and supplies both the unique field and
        // the work layer name used below.
        if (this.versionKeyInfo == null) {
            logRecord.setLogInfo(String.format("找不到图层%s的时空数据模型信息。", stDataInfo.getTargetLayerName()));
            return false;
        }

        //检查唯一标识字段有无值，无值则返回false
        this.uniqueField = this.versionKeyInfo.getUniqueField();
        if (StringUtil.isEmptyOrWhiteSpace(this.uniqueField)) {
            logRecord.setLogInfo(String.format("图层%s的时空数据模型唯一标识字段为空。", stDataInfo.getTargetLayerName()));
            return false;
        }
        //判断应用表中有无此字段
        int index = sourceFc.getFields().findFieldIndex(uniqueField);
        // These field checks run against the source layer because the scan loop reads the unique,
        // change-type and time values from source features.
        if (index < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", this.stDataInfo.getSourceLayerName(), uniqueField));
            return false;
        }
        //检查变化类型字段是否存在，不存在则返回false
        index = sourceFc.getFields().findFieldIndex(fldChangeType);
        if (index < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", this.stDataInfo.getSourceLayerName(), fldChangeType));
            return false;
        }
        //检查更新时间字段是否存在，不存在则返回false
        index = sourceFc.getFields().findFieldIndex(fldUpdateTime);
        if (index < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", this.stDataInfo.getSourceLayerName(), fldUpdateTime));
            return false;
        }

        nonceFc = gwWorkspace.openFeatureClass(stDataInfo.getTargetLayerName());
        if (nonceFc == null) {
            // The current-state layer shares the target layer name, so both placeholders in this
            // message receive the same value.
            logRecord.setLogInfo(String.format("找不到图层%s对应的现势层%s。", stDataInfo.getTargetLayerName(), stDataInfo.getTargetLayerName()));
            return false;
        }
        // F_TIME is required because checkUpdateTime reads it from the current-state feature.
        if (nonceFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TIME) < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", stDataInfo.getTargetLayerName(), UpdateFieldConstant.ST_FIELD_TIME));
            return false;
        }

        workFc = gwWorkspace.openFeatureClass(versionKeyInfo.getWorkLayer());
        if (workFc == null) {
            logRecord.setLogInfo(String.format("找不到图层%s对应的增量层%s。", stDataInfo.getTargetLayerName(), versionKeyInfo.getWorkLayer()));
            return false;
        }

        // The custom field list comes from the current-state layer only, and the same list is
        // reused for copies into the work layer.
        cmCustomFields = CopyFeatureHelper.getCommonCustomFields(nonceFc);
        // The envelope is started with its minimum corner at Double.MAX_VALUE and its maximum at
        // -Double.MAX_VALUE, so the first union takes the feature's bounds.
        dataExtentOfNonce = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        dataExtentOfNonce.setRange(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        // The work envelope starts inverted like the current-state one; insert2WorkDataset passes
        // it to copyFeature.
        dataExtentOfWork = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        return true;
    }

    /**
     * 开基础服务图层编辑
     *
     * @param logRecord 记录
     * @return 开始编辑是否成功
     */
    protected Boolean startEdit(LayerUpdateLogRecord logRecord) {
        // The current-state layer starts editing first; if the work layer then fails, false is
        // returned with the current-state session still open, and update ends it without saving.
        if (!CopyFeatureHelper.startEdit(nonceFc)) {
            logRecord.setLogInfo(String.format("图层%s对应的现势层%s无法启动编辑。", stDataInfo.getTargetLayerName(), stDataInfo.getTargetLayerName()));
            return false;
        }

        if (!CopyFeatureHelper.startEdit(workFc)) {
            logRecord.setLogInfo(String.format("图层%s对应的增量层%s无法启动编辑。", stDataInfo.getTargetLayerName(), versionKeyInfo.getWorkLayer()));
            return false;
        }

        return true;
    }

    protected void updateExtent() {
        // Each layer's stored extent is unioned into its accumulated envelope, which is then
        // written back; a layer whose accumulator is null or reports empty keeps its stored
        // extent.
        IEnvelope srcExtent = nonceFc.getExtent();
        if (dataExtentOfNonce != null && !dataExtentOfNonce.isEmpty()) {
            CopyFeatureHelper.unionExtent(dataExtentOfNonce, srcExtent);
            nonceFc.changeExtent(dataExtentOfNonce);
        }
        IEnvelope srcExtentOfWork = workFc.getExtent();
        if (dataExtentOfWork != null && !dataExtentOfWork.isEmpty()) {
            CopyFeatureHelper.unionExtent(dataExtentOfWork, srcExtentOfWork);
            workFc.changeExtent(dataExtentOfWork);
        }
    }

    /**
     * 获取更新记录的查询条件
     */
    private IQueryFilter getUpdateQueryFilter(IFeatureClass featureClass) {
        // Combines the configured change codes, the external filter and the change-type field into
        // the source query.
        return DataUpdateHelper.getUpdateQueryFilter(featureClass, dicUpdateValue, filter, this.fldChangeType);
    }

    /**
     * 根据字段值获取标准数据的更新类型
     */
    private STDataChangeTypeEnum getChangeType(String changeType) {
        // Scans every type's code list and returns the first match in the map's iteration order,
        // or null when no list contains the value.
        STDataChangeTypeEnum enumType = null;
        for (STDataChangeTypeEnum item : dicUpdateValue.keySet()) {
            // Empty segments are dropped, so "1;;2" yields the codes "1" and "2" and an empty
            // value never matches; List.contains compares with equals, so matching is exact and
            // case-sensitive.
            String[] values = dicUpdateValue.get(item).split(";");
            List<String> valueList = Arrays.stream(values).filter(StringUtil::isNotEmpty).collect(Collectors.toList());
            if (valueList.contains(changeType)) {
                enumType = item;
                break;
            }
        }
        return enumType;
    }

    /**
     * 增加要素数据
     *
     * @param feature        新增要素
     * @param updateDateTime 更新时间
     */
    protected MyTuple<Boolean, String> addFeature(IFeature feature, Date updateDateTime) {
        // Builds a new current-state feature from the source feature, stamps it, inserts it
        // through the shared cursor, then records an Add history row carrying the same unique
        // value.
        IFeature trgFBuffer = this.nonceFc.createFeature();
        try {
            // copyFeature is given the current-state spatial reference, the custom field list and
            // the current-state envelope accumulator.
            CopyFeatureHelper.copyFeature(feature, trgFBuffer, this.nonceFc.getSpatialReferenceSystem(), cmCustomFields, dataExtentOfNonce);
            int srcIndex = feature.getFields().findFieldIndex(this.uniqueField);
            Object valueObj = feature.getValue(srcIndex);
            String uniqueValue = valueObj == null ? null : valueObj.toString();
            // 检查uniqueValue是否已存在
            if (StringUtil.isEmptyOrWhiteSpace(uniqueValue)) {
                uniqueValue = String.format("{%s}", UUID.randomUUID());
                CopyFeatureHelper.setValue(trgFBuffer, this.uniqueField, uniqueValue);
            } else {
                // Single quotes are doubled for the SQL literal, so a value a'b becomes 'a''b' in
                // the clause; exist also reports true when its query fails, so the add is refused
                // in that case too.
                if (exist(this.nonceFc.getName(), String.format("%s='%s'", this.uniqueField, uniqueValue.replace("'", "''")))) {
                    return new MyTuple<>(false, String.format("OID为%s的要素%s已存在，不能重复新增", feature.getObjectId(), uniqueValue));
                }
            }
            CopyFeatureHelper.setValue(trgFBuffer, UpdateFieldConstant.ST_FIELD_TIME, updateDateTime);
            CopyFeatureHelper.setValue(trgFBuffer, UpdateFieldConstant.ST_FIELD_TASK_ID, updateTaskId);
            setExtendFields(trgFBuffer, this.extendFields);

            // A failed insert throws instead of returning, which ends the whole update and
            // discards both edit sessions.
            boolean saveSuccess = this.nonceInsertCursor.insertFeature(trgFBuffer);
            if (!saveSuccess) {
                String msg = String.format("OID为%s的新增要素保存失败。", feature.getObjectId());
                throw new RuntimeException(msg);
            } else
                return insert2WorkDataset(feature, updateDateTime, STDataChangeTypeEnum.Add, uniqueValue);
        } finally {
            if (trgFBuffer != null) {
                trgFBuffer = null;
            }
        }
    }

    /**
     * 修改要素数据
     *
     * @param feature        新要素
     * @param updateDateTime 更新时间
     * @param updateProperty 是否更新属性
     * @param updateShape    是否更新空间形状
     */
    protected MyTuple<Boolean, String> modifyFeature(IFeature feature, Date updateDateTime,
                                                     STDataChangeTypeEnum changeType, String changeTypeValue,
                                                     Boolean updateProperty, Boolean updateShape) {
        // The target is found by the source feature's unique field value; only the first row the
        // cursor returns is used.
        IQueryFilter filter = DataUpdateHelper.buildUniqueFldFilter(feature, this.uniqueField, "");
        IFeatureCursor updateCursor = this.nonceFc.updateFeature(filter);
        IGeometry pCopyGeo = null;
        // The geometry is reprojected into the current-state spatial reference when the two
        // differ; otherwise the source geometry object itself is assigned to the target.
        if (!SpatialReferenceSystemFunc.equals(feature.getFeatureClass().getSpatialReferenceSystem(), this.nonceFc.getSpatialReferenceSystem())) {
            pCopyGeo = feature.getGeometry().projectToCopy(feature.getFeatureClass().getSpatialReferenceSystem(), this.nonceFc.getSpatialReferenceSystem());
        } else
            pCopyGeo = feature.getGeometry();
        if (updateCursor == null) {
            String msg = String.format("图层%s的OID为%s的要素查询对应的变化要素失败。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
            return new MyTuple<>(false, msg);
        }
        try {
            IFeature targetFeature = updateCursor.nextFeature();
            if (targetFeature != null) {
                // Rejects a change older than the target's F_TIME; an equal time is accepted.
                if (!checkUpdateTime(targetFeature, updateDateTime)) {
                    String msg = String.format("图层%s的OID为%s的要素更新时间早于当前要素时间。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
                    return new MyTuple<>(false, msg);
                }
                // A target not yet stamped by an update task first gets a baseline history row
                // with a null change type and its pre-change values, so the work layer holds both
                // the before and after states.
                if (isFeatureFirstInput(targetFeature, filter)) {
                    //对增量库表做初始化
                    MyTuple<Boolean, String> result = insert2WorkDataset(targetFeature, updateDateTime, null, "");
                    if (!result.item1)
                        return result;
                }

                // On a shape-only change the change code and update time are set directly, since
                // attributes are otherwise copied only through copyCustomFields when
                // updateProperty is true.
                if (updateShape) {
                    targetFeature.setGeometry(pCopyGeo);
                    if (!updateProperty) {
                        CopyFeatureHelper.setValue(targetFeature, fldChangeType, changeTypeValue);
                        CopyFeatureHelper.setValue(targetFeature, fldUpdateTime, updateDateTime);
                    }
                }
                if (updateProperty) {
                    CopyFeatureHelper.copyCustomFields(cmCustomFields, feature, targetFeature);
                }
                CopyFeatureHelper.setValue(targetFeature, UpdateFieldConstant.ST_FIELD_TIME, updateDateTime);
                CopyFeatureHelper.setValue(targetFeature, UpdateFieldConstant.ST_FIELD_TASK_ID, updateTaskId);
                setExtendFields(targetFeature, this.extendFields);

                // Writes the target back through the update cursor, then widens the current-state
                // accumulator with the projected envelope only when geometry changed.
                updateCursor.updateFeature(targetFeature);
                if (updateShape)
                    CopyFeatureHelper.unionExtent(dataExtentOfNonce, pCopyGeo.getEnvelope());
                // The history row is built from the updated target, so it records the state after
                // the change.
                return insert2WorkDataset(targetFeature, updateDateTime, changeType, "");
            } else {
                String msg = String.format("图层%s的OID为%s的要素未找到对应的变化要素。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
                return new MyTuple<>(false, msg);
            }
        } finally {
            if (updateCursor != null) {
                updateCursor.release();
            }
        }
    }

    /**
     * 删除现势库要素
     *
     * @param feature        要素
     * @param updateDateTime 时间
     */
    protected MyTuple<Boolean, String> deleteFeature(IFeature feature, Date updateDateTime) {
        // Uses the same unique-field lookup as modifyFeature and acts only on the first matching
        // row.
        IQueryFilter filter = DataUpdateHelper.buildUniqueFldFilter(feature, this.uniqueField, "");
        IFeatureCursor updateCursor = this.nonceFc.updateFeature(filter);

        if (updateCursor == null) {
            String msg = String.format("图层%s的OID为%s的删除要素查询对应的要素失败。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
            return new MyTuple<>(false, msg);
        }
        try {
            IFeature targetFeature = updateCursor.nextFeature();
            if (targetFeature != null) {
                if (!checkUpdateTime(targetFeature, updateDateTime)) {
                    String msg = String.format("图层%s的OID为%s的删除要素更新时间早于当前要素时间。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
                    return new MyTuple<>(false, msg);
                }
                // The Delete history row is written before the row is removed, so it keeps the
                // feature's last values; its result is not checked because insert2WorkDataset
                // throws instead of returning failure.
                insert2WorkDataset(targetFeature, updateDateTime, STDataChangeTypeEnum.Delete, "");
                updateCursor.deleteFeature();
                return new MyTuple<>(true, "");
            } else {
                String msg = String.format("图层%s的OID为%s的删除要素未找到对应的要素。", this.stDataInfo.getTargetLayerName(), feature.getObjectId());
                return new MyTuple<>(false, msg);
            }
        } finally {
            if (updateCursor != null) {
                updateCursor.release();
            }
        }
    }

    /**
     * Copies a feature into the work layer as one history row; every return is success and a
     * failed insert throws. A null updateType marks a baseline row: the change type stays null and
     * only the second task id and modify time are stamped. Delete rows also skip extend fields,
     * task id and F_TIME, while other types get all of them. A non-blank guid overrides the copied
     * unique value.
     */
    protected MyTuple<Boolean, String> insert2WorkDataset(IFeature feature, Date updateDateTime, STDataChangeTypeEnum updateType, String guid) {
        IFeature workFBuffer = this.workFc.createFeature();
        CopyFeatureHelper.copyFeature(feature, workFBuffer, this.workFc.getSpatialReferenceSystem(), cmCustomFields, dataExtentOfWork);
        CopyFeatureHelper.setValue(workFBuffer, UpdateFieldConstant.ST_FIELD_TASK_ID2, updateTaskId);
        CopyFeatureHelper.setValue(workFBuffer, UpdateFieldConstant.ST_FIELD_MODIFY_TIME, updateDateTime);
        CopyFeatureHelper.setValue(workFBuffer, UpdateFieldConstant.ST_FIELD_CHANGE_TYPE, updateType == null ? null : updateType.getDesc());
        if (!StringUtil.isEmptyOrWhiteSpace(guid))
            CopyFeatureHelper.setValue(workFBuffer, this.uniqueField, guid);
        if (updateType != null && updateType != STDataChangeTypeEnum.Delete) {
            setExtendFields(workFBuffer, this.extendFields);
            CopyFeatureHelper.setValue(workFBuffer, UpdateFieldConstant.ST_FIELD_TASK_ID, updateTaskId);
            CopyFeatureHelper.setValue(workFBuffer, UpdateFieldConstant.ST_FIELD_TIME, updateDateTime);
        }

        boolean saveSuccess = this.workInsertCursor.insertFeature(workFBuffer);
        if (!saveSuccess) {
            String msg = String.format("图层%s的OID为%s的要素保存到工作层失败。", this.workFc.getName(), feature.getObjectId());
            throw new RuntimeException(msg);
        }
        return new MyTuple<>(true, "");
    }

    /**
     * All writes of extend fields in this class go through this method, so a subclass can change
     * them in one place.
     */
    protected void setExtendFields(IFeature buffer, Map<String, String> dicExtendFields) {
        CopyFeatureHelper.setExtendFields(buffer, dicExtendFields);
    }

    protected Boolean exist(String tableName, String whereClause) {
        // Table name and clause are joined directly into the SQL text; the method returns true
        // when a row comes back and also when the query throws, so callers treat an error as an
        // existing row.
        String sql = String.format("SELECT * FROM %s WHERE %s", tableName, whereClause);
        try {
            Map<String, Object> queryResult = this.gwWorkspace.queryOne(sql);
            return (queryResult != null && queryResult.size() > 0);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private Boolean checkUpdateTime(IFeature feature, Date newTime) {
        // Reads F_TIME from the current-state feature, a field checkAndInitDataset requires;
        // returns false when that value is null or newTime is earlier, true when newTime is equal
        // or later.
        int timeFldIndex = feature.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TIME);
        Date curTime = (Date) feature.getValue(timeFldIndex);
        try {
            if (curTime == null || newTime.before(curTime))
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 判断该要素是否第一次录入（F_TASKID为空或不大于0）
     *
     * @param nonceFeature 现势层要素
     * @return 首次录入
     */
    private Boolean isFeatureFirstInput(IFeature nonceFeature, IQueryFilter filter) {
        // A null or blank task id counts as first input; otherwise the text is parsed as an int
        // and values of zero or less count too, so "0" gives true and "15" gives false. A
        // non-integer value throws, which ends the update without saving.
        int taskIdIndex = nonceFeature.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TASK_ID);
        Object taskId = nonceFeature.getValue(taskIdIndex);
        if (taskId == null || StringUtil.isEmptyOrWhiteSpace(taskId.toString()))
            return true;
        int iTaskId = Integer.parseInt(taskId.toString());
        return iTaskId <= 0;
    }

    protected void invokeProgressMessageChanged(String message) {
        // Messages are dropped when no listener is set.
        if (null != this.progressMessageChanged) {
            this.progressMessageChanged.callBack(message);
        }
    }
}
