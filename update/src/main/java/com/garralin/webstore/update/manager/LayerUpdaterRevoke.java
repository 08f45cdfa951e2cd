/*
 * Undoes one incremental update task on a current (nonce) layer, using the change rows that the
 * task left in its paired work layer. update opens both layers in separate workspaces and starts
 * edit sessions on each. It then walks the task's non-Add rows: modified features are restored
 * from an earlier version looked up by unique id and change time, and deleted features are
 * inserted back. Features the task added are removed in bulk by SQL on unique id, the changed
 * extent is read, and all of the task's work rows are deleted. Edits are kept only when no step
 * failed.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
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

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class LayerUpdaterRevoke {
    private static final Logger log = LoggerFactory.getLogger(LayerUpdaterRevoke.class);
    protected final LayerVersionKeyInfoDao versionKeyInfoDao = SpringContextUtil.getBean(LayerVersionKeyInfoDao.class);
    protected final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);

    protected String dbKey;
    /**
     * Both workspaces are opened from the same dataSourceDTO in checkAndInitDataset and closed on
     * every exit from update.
     */
    protected IFeatureWorkspace nonceWorkspace;
    protected IFeatureWorkspace workWorkspace;
    protected DatabaseDTO dataSourceDTO;
    protected IFeatureClass nonceFc;
    protected IFeatureClass workFc;
    /**
     * Custom fields copied when restoring a feature, taken from
     * CopyFeatureHelper.getCommonCustomFields on the nonce layer.
     */
    protected List<String> cmCustomFields;
    protected String uniqueField;

    protected SpatioTemporalDatasetInfo stDataInfo;
    protected LayerVersionKeyInfo versionKeyInfo;
    /**
     * Insert cursor on the nonce layer, used by addFeature; it is opened inside update's try and
     * released on every exit from it.
     */
    protected IFeatureCursor nonceInsertCursor;
    /**
     * Collects the envelopes of restored features; updateExtent merges it into the nonce layer's
     * extent.
     */
    protected IEnvelope dataExtentOfNonce;


    /**
     * The task whose changes are undone; it selects the work rows in every query and SQL
     * statement.
     */
    public Long updateTaskId;
    public IProgressMessageCallBack progressMessageChanged;


    public void setGwWorkspace(String targetDatabaseKey) {
        this.dbKey = targetDatabaseKey;
    }

    /**
     * Resets the log record to failed with zero counts, then runs the undo for one layer; any
     * early exit leaves it failed, with a reason in its log text. Each exit path closes whichever
     * workspaces were opened, and once editing has started the outer finally ends both edit
     * sessions, saving them only if hasException is still false.
     */
    public void update(SpatioTemporalDatasetInfo stDataInfo, LayerUpdateLogRecord logRecord) {
        this.stDataInfo = stDataInfo;
        logRecord.setSuccess(false);
        logRecord.addFeatureCount = 0;
        logRecord.delFeatureCount = 0;
        logRecord.updateFeatureCount = 0;
        logRecord.allFeatureCount = 0;

        int addFeaCount = 0;
        int delFeaCount = 0;
        int updateFeaCount = 0;
        int allFeaCount = 0;

        // On failure either workspace may still be null, hence the null checks.
        if (!checkAndInitDataset(logRecord)) {
            if (nonceWorkspace != null) nonceWorkspace.close();
            if (workWorkspace != null) workWorkspace.close();
            return;
        }

        // If the nonce layer started editing but the work layer did not, that session is ended
        // without saving.
        if (!startEdit(logRecord)) {
            CopyFeatureHelper.stopEdit(nonceFc, false);
            nonceWorkspace.close();
            workWorkspace.close();
            return;
        }

        // Read before any change is made, so it is the layer time as it stood before this undo.
        Date currentLayerTimeStamp =  versionKeyInfo.getTimestamp();
        boolean hasException = false;
        nonceInsertCursor = null;

        //获取增量图层中的数据
        IQueryFilter queryFilter = new QueryFilter();
        // Only non-Add rows of this task are walked one by one; Add rows are removed later by a
        // single SQL delete. With updateTaskId 42, it matches rows whose task field is 42 and
        // whose change-type field differs from Add's description.
        queryFilter.setWhereClause(String.format("%s=%d and %s<>'%s'", UpdateFieldConstant.ST_FIELD_TASK_ID2, updateTaskId, UpdateFieldConstant.ST_FIELD_CHANGE_TYPE, STDataChangeTypeEnum.Add.getDesc()));
        IFeatureCursor workCursor = workFc.searchFeature(queryFilter);
        // This return comes before the try, so it ends both edit sessions and closes the
        // workspaces itself.
        if (workCursor == null) {
            logRecord.setLogInfo(String.format("图层%s查询失败。", stDataInfo.getSourceLayerName()));
            CopyFeatureHelper.stopEdit(nonceFc, false);
            CopyFeatureHelper.stopEdit(workFc, false);
            nonceWorkspace.close();
            workWorkspace.close();
            return;
        }
        try {
            int changeTypeIndex = workCursor.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE);
            int changeTimeIndex = workCursor.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_MODIFY_TIME);

            nonceInsertCursor = nonceFc.insertFeature();

            IFeature feature = workCursor.nextFeature();
            while (feature != null) {
                allFeaCount++;
                STDataChangeTypeEnum changeType = DataUpdateHelper.getWorkChangeType(feature, changeTypeIndex);
                Date updateDateTime = DataUpdateHelper.getWorkUpdateTime(feature, changeTimeIndex);

                // A modification is undone by restoring the earlier version, and a deletion by
                // inserting the deleted feature back into the nonce layer; any other type is
                // counted only in allFeaCount.
                switch (changeType) {
                    case AllChange:
                    case PropertyChange:
                    case ShapeChange:
                        //查询现势图层
                        MyTuple<Boolean, String> saveResult = modifyFeature(feature, updateDateTime);
                        // Both helpers throw rather than return false when a feature cannot be
                        // restored, which ends the loop through the outer catch and discards all
                        // edits.
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else {
                            updateFeaCount++;
                        }
                        break;
                    case Delete:
                        saveResult = addFeature(feature);
                        if (!saveResult.item1) {
                            invokeProgressMessageChanged(saveResult.item2);
                        } else {
                            delFeaCount++;
                        }
                        break;
                    default:
                        break;
                }
                feature = workCursor.nextFeature();
            }

            // This separate workspace is opened from the same dbKey. The two SQL deletes run in
            // the nonce layer's workspace instead, so they are kept or dropped together with the
            // cursor edits above by stopEdit in the outer finally.
            DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dbKey);
            IFeatureWorkspace gwWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
            try {
                // Returning here passes through the inner and outer finally blocks, so the edits
                // are discarded.
                if (gwWorkspace == null) {
                    logRecord.setLogInfo(String.format("图层%s的空间库连接失败。", stDataInfo.getSourceLayerName()));
                    hasException = true;
                    return;
                }
                gwWorkspace.beginTransaction();

                // Deletes from the nonce layer every feature whose unique id matches an Add row of
                // this task. The number of rows removed is the undone-add count, and it is also
                // added to allFeaCount because those rows were not walked above.
                String sql = String.format("delete from %s where %s in (select %s from %s where %s=%d and %s='%s')",
                        nonceFc.getName(), uniqueField, uniqueField, workFc.getName(), UpdateFieldConstant.ST_FIELD_TASK_ID2, updateTaskId, UpdateFieldConstant.ST_FIELD_CHANGE_TYPE,STDataChangeTypeEnum.Add.getDesc());
                addFeaCount = nonceWorkspace.excuteSql(sql);
                allFeaCount += addFeaCount;

                // 获取增量范围
                logRecord.dataUpdateExtent = getChangedExtent(nonceWorkspace);

                // The extent was read before this delete, which removes every work row of the
                // task, Add and non-Add alike; read afterwards, it would find no rows.
                sql = String.format("delete from %s where %s=%d", workFc.getName(), UpdateFieldConstant.ST_FIELD_TASK_ID2, updateTaskId);
                nonceWorkspace.excuteSql(sql);

                gwWorkspace.commitTransaction();
                gwWorkspace.close();

            } catch (Exception e) {
                // A failure here rolls back the separate transaction and returns; the outer
                // finally then discards the edit sessions.
                e.printStackTrace();
                logRecord.setLogInfo(String.format("图层%s批量撤销新增的数据失败", stDataInfo.getSourceLayerName()));
                hasException = true;
                if (gwWorkspace != null) {
                    gwWorkspace.rollbackTransaction();
                }
                return;
            } finally {
                if (gwWorkspace != null) {
                    gwWorkspace.close();
                }
            }

            // Released and cleared here so the outer finally does not release it a second time.
            nonceInsertCursor.release();
            nonceInsertCursor = null;

            // The extent is widened only after all restores, using the envelopes gathered by
            // addFeature and modifyFeature.
            updateExtent();

            logRecord.addFeatureCount = addFeaCount;
            logRecord.delFeatureCount = delFeaCount;
            logRecord.updateFeatureCount = updateFeaCount;
            logRecord.allFeatureCount = allFeaCount;
            logRecord.setSuccess(true);
            // Failures are derived: with 10 rows handled and 3 adds, 4 modifications and 2
            // deletions undone, 1 is reported as failed.
            logRecord.setLogInfo(String.format("撤销增加%d条要素，撤销修改%d条要素，撤销删除%d条要素，撤销失败%d条要素", addFeaCount , updateFeaCount, delFeaCount, allFeaCount - addFeaCount -updateFeaCount - delFeaCount));
            // 图层时间恢复为这次增量更新之前的时间
            logRecord.currentLayerTime = currentLayerTimeStamp;
        } catch (Exception e) {
            e.printStackTrace();
            logRecord.setLogInfo(String.format("图层%s撤销更新过程中出现错误：%s", stDataInfo.getTargetLayerName(), e.getMessage()));
            hasException = true;
            return;
        } finally {
            if (workCursor != null) workCursor.release();

            if (nonceInsertCursor != null) nonceInsertCursor.release();
            nonceInsertCursor = null;

            // Edits are saved only if no step set hasException; the nonce layer's session is ended
            // before the work layer's.
            CopyFeatureHelper.stopEdit(nonceFc, !hasException);
            CopyFeatureHelper.stopEdit(workFc, !hasException);
            if (nonceWorkspace != null) nonceWorkspace.close();
            if (workWorkspace != null) workWorkspace.close();
        }
    }

    /**
     * Opens the nonce layer and its work layer and checks what update relies on: a version key
     * record for the source layer, a non-blank unique field, the time field on the nonce layer,
     * and the modify-time, task-id and change-type fields on the work layer. The first failed
     * check writes its reason into the log record and returns false, leaving any opened workspace
     * for update to close. On success it also gathers the common custom fields and seeds the
     * change envelope.
     */
    protected Boolean checkAndInitDataset(LayerUpdateLogRecord logRecord) {

        dataSourceDTO = geoDatabaseService.getDatabaseDetail(dbKey);
        nonceWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        if (nonceWorkspace == null) {

            logRecord.setLogInfo(String.format("图层%s的空间库连接失败。", stDataInfo.getSourceLayerName()));
            return false;
        }

        // The record is looked up by the source layer name, which names the nonce layer; the work
        // layer name comes from the record.
        versionKeyInfo = versionKeyInfoDao.selectByNonceLayer(this.dbKey, stDataInfo.getSourceLayerName());
        if (versionKeyInfo == null) {
            logRecord.setLogInfo(String.format("找不到图层%s的时空数据模型信息。", stDataInfo.getSourceLayerName()));
            return false;
        }

        uniqueField = versionKeyInfo.getUniqueField();
        if (StringUtil.isEmptyOrWhiteSpace(uniqueField)) {
            logRecord.setLogInfo(String.format("图层%s的时空数据模型唯一标识字段为空。", stDataInfo.getSourceLayerName()));
            return false;
        }

        nonceFc = nonceWorkspace.openFeatureClass(stDataInfo.getSourceLayerName());
        if (nonceFc == null) {
            logRecord.setLogInfo(String.format("图层%s打开失败。", stDataInfo.getSourceLayerName()));
            return false;
        }

        if (nonceFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TIME) < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", stDataInfo.getSourceLayerName(), UpdateFieldConstant.ST_FIELD_TIME));
            return false;
        }

        workWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        if (workWorkspace == null) {
            logRecord.setLogInfo(String.format("图层%s的空间库连接失败。", stDataInfo.getSourceLayerName()));
            return false;
        }
        workFc = workWorkspace.openFeatureClass(versionKeyInfo.getWorkLayer());
        if (workFc == null) {
            logRecord.setLogInfo(String.format("图层%s打开失败。", versionKeyInfo.getWorkLayer()));
            return false;
        }

        if (workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_MODIFY_TIME) < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", versionKeyInfo.getWorkLayer(), UpdateFieldConstant.ST_FIELD_MODIFY_TIME));
            return false;
        }

        if (workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TASK_ID2) < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", versionKeyInfo.getWorkLayer(), UpdateFieldConstant.ST_FIELD_TASK_ID2));
            return false;
        }

        if (workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE) < 0) {
            logRecord.setLogInfo(String.format("图层%s缺失字段%s。", versionKeyInfo.getWorkLayer(), UpdateFieldConstant.ST_FIELD_CHANGE_TYPE));
            return false;
        }

        //取得共有字段信息
        cmCustomFields = CopyFeatureHelper.getCommonCustomFields(nonceFc);
        // Seeded inverted, with minimums at Double.MAX_VALUE and maximums at -Double.MAX_VALUE, so
        // it covers no area until envelopes are united into it.
        dataExtentOfNonce = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        return true;
    }


    /**
     * Starts editing on the nonce layer first, then on the work layer; on failure it only logs and
     * returns false, and update ends whatever session began.
     */
    protected Boolean startEdit(LayerUpdateLogRecord logRecord) {
        if (!CopyFeatureHelper.startEdit(nonceFc)) {
            logRecord.setLogInfo(String.format("图层%s对应的现势层%s无法启动编辑。", stDataInfo.getSourceLayerName(), stDataInfo.getSourceLayerName()));
            return false;
        }

        if (!CopyFeatureHelper.startEdit(workFc)) {
            logRecord.setLogInfo(String.format("图层%s对应的增量层%s无法启动编辑。", stDataInfo.getSourceLayerName(), versionKeyInfo.getWorkLayer()));
            return false;
        }
        return true;
    }

    /**
     * Unites the gathered envelope with the nonce layer's current extent and writes the result
     * back; when the gathered envelope is null or empty, the extent is left as it is.
     */
    protected void updateExtent() {
        IEnvelope srcExtent = nonceFc.getExtent();

        if (dataExtentOfNonce != null && !dataExtentOfNonce.isEmpty()) {
            //保证范围有效,与现势范围取并集
            CopyFeatureHelper.unionExtent(dataExtentOfNonce, srcExtent);
            nonceFc.changeExtent(dataExtentOfNonce);
        }
    }


    /**
     * 拷贝一个要素到现势图层
     */
    protected MyTuple<Boolean, String> addFeature(IFeature feature) {
        // Copies the work feature's geometry and common custom fields into a new nonce feature,
        // widening dataExtentOfNonce, and inserts it through the shared insert cursor, so
        // nonceInsertCursor must be open. A failed insert throws, so the success tuple is the only
        // value returned.
        IFeature trgFBuffer = nonceFc.createFeature();

        CopyFeatureHelper.copyFeature(feature, trgFBuffer, nonceFc.getSpatialReferenceSystem(),
                cmCustomFields, dataExtentOfNonce);

        boolean saveSuccess = nonceInsertCursor.insertFeature(trgFBuffer);
        if (!saveSuccess) {
            String msg = String.format("OID为%s的要素保存失败。", feature.getObjectId());
            throw new RuntimeException(msg);
        }

        return new MyTuple<Boolean, String>(true, "");
    }

    /**
     * 更新一个现势图层中的数据，根据唯一标识进行更新
     */
    protected MyTuple<Boolean, String> modifyFeature(IFeature feature, Date updateDateTime) {
        // Finds the nonce feature carrying the same unique id as the work row.
        IQueryFilter filter = DataUpdateHelper.buildUniqueFldFilter(feature, uniqueField, "");
        IFeatureCursor updateCursor = nonceFc.updateFeature(filter);
        if (updateCursor == null) {
            String msg = String.format("图层%s的OID为%s的要素查询对应的变化要素失败。", stDataInfo.getSourceLayerName(), feature.getObjectId());
            throw new RuntimeException(msg);
        }
        try {
            IFeature targetFeature = updateCursor.nextFeature();
            // A missing current feature or earlier version throws, which aborts the whole undo.
            if (targetFeature == null) {
                String msg = String.format("图层%s的OID为%s的要素未找到对应的变化要素。", stDataInfo.getSourceLayerName(), feature.getObjectId());
                throw new RuntimeException(msg);
            }

            // The earlier version is looked up through dataSourceDTO by unique id and the change
            // time read from the work row.
            IFeature oldTargetFeature = DataUpdateHelper.findLastUpdatedFeature(dataSourceDTO, feature, updateDateTime, uniqueField);
            if (oldTargetFeature == null) {
                String msg = String.format("图层%s的OID为%s的要素找不到最临近要素，该图层时空模型错误，请检查。", stDataInfo.getSourceLayerName(), targetFeature.getObjectId());
                throw new RuntimeException(msg);
            }

            // The current feature's attributes and geometry are overwritten by the earlier
            // version's, and its envelope is added to the gathered extent.
            CopyFeatureHelper.copyCustomFields(cmCustomFields, oldTargetFeature, targetFeature);

            targetFeature.setGeometry(oldTargetFeature.getGeometry());

            if (targetFeature.getGeometry() != null)
                CopyFeatureHelper.unionExtent(dataExtentOfNonce, targetFeature.getGeometry().getEnvelope());

            updateCursor.updateFeature(targetFeature);
        } finally {
            if (updateCursor != null) updateCursor.release();
        }

        return new MyTuple<Boolean, String>(true, "");
    }

    /**
     * Messages are dropped when no callback is set.
     */
    protected void invokeProgressMessageChanged(String message) {
        if (null != progressMessageChanged)
            progressMessageChanged.callBack(message);
    }

    /**
     * Asks the database, through st_extent, for the bounding box of the work layer's shapes that
     * belong to this task, and turns it into an envelope. Any failure, including a missing box, is
     * logged and yields null. The result text is cut after its four-character prefix and before
     * its last character, then split on the comma and on spaces: BOX(1 2,5 7) gives minimum 1,2
     * and maximum 5,7.
     */
    private IEnvelope getChangedExtent(IFeatureWorkspace gwWorkspace) {
        IEnvelope envelope = null;
        try{
            String sql = String.format("select st_extent(%s) as box from %s where %s=%d", workFc.getShapeFieldName(),
                    workFc.getFullName(), UpdateFieldConstant.ST_FIELD_TASK_ID2,updateTaskId);

            Map<String,Object> result = gwWorkspace.queryOne(sql);

            Object box = result.get("box");
            Assert.notNull(box, "未查询到关联数据");

            // 解析形如 BOX(minx miny,maxx maxy) 的结果
            String[] boxExtent = box.toString().substring(4,box.toString().length() -1).split(",");

            String[] minValues =  boxExtent[0].split(" ");
            String[] maxValues =  boxExtent[1].split(" ");
            envelope = GeometryFunc.createEnvelope(Double.parseDouble(minValues[0]),Double.parseDouble(minValues[1]),
                    Double.parseDouble(maxValues[0]),Double.parseDouble(maxValues[1]));
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return envelope;
    }


}
