/*
 * Rolls a version layer back to an earlier time. update runs checkAndInitDataset to open the
 * workspace and the reference, version and incremental layers, starts an edit on the version layer
 * and copies the reference layer into it. When the requested time is earlier than
 * nearestVersionTime, it reads the incremental layer's change records and undoes each one: a
 * recorded addition deletes the version feature, a recorded modification restores it from the last
 * updated feature, and a recorded deletion inserts it again. The layers, the insert cursor and the
 * growing extent are kept in fields shared by these steps, so setGwWorkspace, versionKeyInfo and
 * nearestVersionTime must be set before update is called.
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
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
import com.garralin.webstore.datamodel.constant.UpdateGWFieldNameConstant;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.update.constant.MyTuple;
import com.garralin.webstore.update.dto.LayerUpdateLogRecord;
import com.garralin.webstore.update.dto.SpatioTemporalDatasetInfo;
import com.garralin.webstore.update.manager.listener.IProgressMessageCallBack;
import com.garralin.webstore.update.util.CopyFeatureHelper;
import com.garralin.webstore.update.util.DataUpdateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayerUpdaterHistoryVer {
  /**
   * The bean is fetched from the Spring context when the object is built, so instances can only be
   * created while that context is running.
   */
  protected final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
  /**
   * Only a key; checkAndInitDataset turns it into connection details and opens the workspace on
   * each update call.
   */
  protected String dbKey;

  /**
   * Opened anew by checkAndInitDataset for each update call and closed again before update
   * returns.
   */
  protected IFeatureWorkspace targetWorkspace;
  protected DatabaseDTO dataSourceDTO;

  /**
   * 参考图层
   */
  protected IFeatureClass referFc;

  /**
   * 增量图层
   */
  protected IFeatureClass workFc;

  /**
   * 版本图层
   */
  protected IFeatureClass versionFc;

  /**
   * 公共自定义字段
   */
  protected List<String> cmCustomFields;
  /**
   * 版本唯一标识字段
   */
  protected String uniqueField;

  /**
   * Input of the current update call; its time is the point the layer is rolled back to, and the
   * helpers read layer names and the dataset from it.
   */
  protected SpatioTemporalDatasetInfo stDataInfo;
  /**
   * 版本图层对应的配置信息
   */
  public LayerVersionKeyInfo versionKeyInfo;

  /**
   * Open only during the change loop in update; addFeature writes through it, so addFeature must
   * not be called outside that loop.
   */
  protected IFeatureCursor versionInsertCursor;

  /**
   * Extent gathered while writing. It starts as an inverted envelope, is replaced by the reference
   * extent after the copy, and is then grown by restored and re-added features.
   */
  protected IEnvelope dataExtent;

  /**
   * 相比修改起始时间，版本库中最临近的已注册版本时间
   */
  public Date nearestVersionTime;

  /**
   * Optional; when it is null, messages about features that could not be restored are dropped.
   */
  public IProgressMessageCallBack progressMessageChanged;

  /**
   * 设置空间数据库
   *
   * @param targetDatabaseKey
   */
  public void setGwWorkspace(String targetDatabaseKey) {
    // Only stores the key; nothing is opened until update runs.
    dbKey = targetDatabaseKey;
  }


  /**
   * 更新图层版本
   *
   * @param stDataInfo
   * @param logRecord  数据更新的结果
   */
  public void update(SpatioTemporalDatasetInfo stDataInfo, LayerUpdateLogRecord logRecord) {
    // Stored before the checks run, because checkAndInitDataset and the undo helpers read names
    // and the dataset from this field.
    this.stDataInfo = stDataInfo;

    // Set to false up front, so each early return leaves the record marked as failed.
    logRecord.setSuccess(false);

    //记录增加删除修改的要素个数
    int addFeaCount = 0;
    int delFeaCount = 0;
    int updateFeaCount = 0;

    int allFeaCount = 0;
    // This return happens before the try block, so the workspace is closed here; the finally below
    // does not run on this path.
    if (!checkAndInitDataset(logRecord)) {
      if (targetWorkspace != null) {
        targetWorkspace.close();
      }
      return;
    }

    boolean hasException = false;
    // Cleared so that the finally block cannot release a cursor left over from an earlier call.
    versionInsertCursor = null;
    IFeatureCursor workCursor = null;
    try {
      Date versionTime = this.stDataInfo.getTime();
      // A return from inside the try still runs the finally block, so stopEdit and the workspace
      // close happen on this path too.
      if (!startEdit(logRecord)) {
        return;
      }
      //复制数据到版本库。
      copyVersion(referFc);

      //修改起始时间不早于最临近版本时间时无需处理；否则需恢复
      if (versionTime.after(nearestVersionTime) || versionTime == nearestVersionTime) {
        logRecord.setSuccess(true);
        return;
      }

      // Times are compared by calendar day only; the time of day is dropped when they are written
      // into the query.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

      // Both bounds are moved one day forward. With a target on day 10 and the nearest version on
      // day 20, the window is modify time >= day 11 and < day 21, so it covers changes from the
      // day after the target up to and including the nearest version's day.
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(versionTime);
      calendar.add(Calendar.DATE, 1);
      Date versionTimeAddDay = calendar.getTime();

      calendar.setTime(nearestVersionTime);
      calendar.add(Calendar.DATE, 1);
      Date nearestVersionTimeAddDay = calendar.getTime();

      // Change records without a change type are excluded inside the subquery.
      String timeWhereClause = String.format("%s>='%s' and %s<'%s' and %s is not null"
          , UpdateFieldConstant.ST_FIELD_MODIFY_TIME, format.format(versionTimeAddDay)
          , UpdateFieldConstant.ST_FIELD_MODIFY_TIME, format.format(nearestVersionTimeAddDay)
          , UpdateFieldConstant.ST_FIELD_CHANGE_TYPE);

      //同一地物有多次变化时只取任务号最小的一条记录
      String postfixClause = String.format(" inner join (select %s as %s,min(%s) as %s from %s where %s group by %s) AS T2 on %s.%s=t2.%s and %s.%s =t2.%s "
              + " and %s.%s is not null",
          uniqueField, uniqueField + "2",
          UpdateFieldConstant.ST_FIELD_TASK_ID2, "F_TASKID22",
          workFc.getName(), timeWhereClause,
          uniqueField + "2",
          workFc.getName(), uniqueField, uniqueField + "2",
          workFc.getName(), UpdateFieldConstant.ST_FIELD_TASK_ID2, "F_TASKID22"
          , workFc.getName(), UpdateFieldConstant.ST_FIELD_CHANGE_TYPE);
      // The subquery groups the window's records by the unique field and keeps the smallest task
      // id. The join then keeps only the rows carrying that id, so a feature with records from
      // tasks 5 and 8 is undone only from its task 5 record. The whole join is passed as a postfix
      // clause, and no where clause is set on the filter.
      IQueryFilter queryFilter = new QueryFilter();
      queryFilter.setPostfixClause(postfixClause);
      queryFilter.getPostfixClause();

      workCursor = workFc.searchFeature(queryFilter);
      // The log gets a query-failure message and success stays false. No exception was raised, so
      // the edit is still saved in the finally block.
      if (workCursor == null) {
        logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u67e5\u8be2\u5931\u8d25\u3002", workFc.getName()));
        return;
      }
      //遍历修改信息图层，记录不同的修改类型，同时对要素进行不同的操作
      int changeTypeIndex = workCursor.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE);
      int changeTimeIndex = workCursor.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_MODIFY_TIME);

      // One insert cursor is shared by every addFeature call in the loop.
      versionInsertCursor = versionFc.insertFeature();
      IFeature feature = workCursor.nextFeature();
      while (feature != null) {
        allFeaCount++;
        STDataChangeTypeEnum changeType = DataUpdateHelper.getWorkChangeType(feature, changeTypeIndex);
        Date updateDateTime = DataUpdateHelper.getWorkUpdateTime(feature, changeTimeIndex);
        // Each change is undone by its inverse: an addition is removed, a modification is
        // restored, and a deletion is inserted again.
        switch (changeType) {
          case Add:
            // deleteFeature either returns true or throws, so the count goes up without a check; a
            // throw leaves the loop and goes to the catch block.
            deleteFeature(feature);
            delFeaCount++;
            break;
          case AllChange:
          case ShapeChange:
          case PropertyChange:
            // A false result is only passed to the progress callback. The row stays uncounted, so
            // it shows up in the failure total.
            MyTuple<Boolean, String> saveResult = modifyFeature(feature, updateDateTime);
            if (!saveResult.item1) {
              invokeProgressMessageChanged(saveResult.item2);
            } else {
              updateFeaCount++;
            }
            break;
          case Delete:
            // addFeature throws when the insert fails instead of returning false, which aborts the
            // whole loop.
            saveResult = addFeature(feature);
            if (!saveResult.item1) {
              invokeProgressMessageChanged(saveResult.item2);
            } else {
              addFeaCount++;
            }
            break;
          // Rows of any other type are counted in allFeaCount but in no other counter, so they are
          // reported as failures.
          default:
            break;
        }
        feature = workCursor.nextFeature();
      }
      // Released and cleared here so that the finally block does not release it a second time.
      versionInsertCursor.release();
      versionInsertCursor = null;

      //更新图层外包矩形
      updateExtent();

      // Success requires every row to be undone. For example, 10 rows with 3 re-added, 4 restored
      // and 2 deleted give 1 failure, so success is false.
      logRecord.setSuccess(allFeaCount - addFeaCount - updateFeaCount - delFeaCount == 0);
      logRecord.setLogInfo(String.format("\u64a4\u9500\u589e\u52a0%d\u6761\u8981\u7d20\uff0c\u64a4\u9500\u4fee\u6539%d\u6761\u8981\u7d20\uff0c\u64a4\u9500\u5220\u9664%d\u6761\u8981\u7d20\uff0c\u64a4\u9500\u5931\u8d25%d\u6761\u8981\u7d20"
          , addFeaCount, updateFeaCount, delFeaCount
          , allFeaCount - addFeaCount - updateFeaCount - delFeaCount));
    } catch (Exception e) {
      // Exceptions from copyVersion and the undo helpers all end up here. Setting hasException
      // makes the finally block discard the edit instead of saving it.
      e.printStackTrace();
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7248\u672c\u6ce8\u518c\u8fc7\u7a0b\u4e2d\u51fa\u73b0\u9519\u8bef\uff1a%s", stDataInfo.getTargetLayerName(), e.getMessage()));
      hasException = true;
    } finally {
      if (workCursor != null) {
        workCursor.release();
      }
      if (versionInsertCursor != null) {
        versionInsertCursor.release();
      }
      versionInsertCursor = null;
      // Edits are saved on every path that raised no exception, including the early returns inside
      // the try block.
      CopyFeatureHelper.stopEdit(versionFc, !hasException);
      if (targetWorkspace != null) {
        targetWorkspace.close();
      }
    }
  }

  /**
   * 将参考图层的数据复制到版本库中。
   *
   * @param srcFc
   */
  private void copyVersion(IFeatureClass srcFc) {
    // Every feature copied from the reference layer gets the update-type field set to the default
    // given here, instead of carrying over a value.
    VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
    Map<String, Object> defaultValues = new HashMap<>(0);
    UpdateGWFieldNameConstant.getUpdateField();
    defaultValues.put(UpdateGWFieldNameConstant.FLD_NAME_GW_UpdateType, "");
    vectorDataTransfer.setDefaultValues(defaultValues);
    final TransferResult transferResult = vectorDataTransfer.copyFeature(srcFc, versionFc,
        null);

    // The version layer's extent is set to the reference extent only when the copy succeeds.
    // Otherwise the copy's error is thrown, so the register of this layer fails.
    if (transferResult.isSuccess()) {
      // dataExtent is replaced with the reference extent, so later unions grow from real bounds
      // rather than from the inverted starting envelope.
      this.dataExtent = srcFc.getExtent();
      versionFc.changeExtent(dataExtent);
    } else {
      throw new RuntimeException(transferResult.getErrorMessage());
    }
  }

  /**
   * 检查并初始化参考图层、版本层、增量层，以及增量层、版本层中是否缺少必要字段。
   *
   * @param logRecord
   * @return
   */
  protected Boolean checkAndInitDataset(LayerUpdateLogRecord logRecord) {
    // Checks run in order, and the first failure writes its message and returns false. Fields
    // assigned by earlier checks stay set, and the workspace stays open for update to close.
    dataSourceDTO = geoDatabaseService.getDatabaseDetail(dbKey);
    targetWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
    if (targetWorkspace == null) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7684\u7a7a\u95f4\u5e93\u8fde\u63a5\u5931\u8d25\u3002", stDataInfo.getSourceLayerName()));
      return false;
    }

    // versionKeyInfo must be assigned before update is called; if it is null, the exception is
    // thrown here, outside update's try block.
    uniqueField = this.versionKeyInfo.getUniqueField();
    if (StringUtil.isEmptyOrWhiteSpace(uniqueField)) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7684\u65f6\u7a7a\u6570\u636e\u6a21\u578b\u552f\u4e00\u6807\u8bc6\u5b57\u6bb5\u4e3a\u7a7a\u3002", stDataInfo.getTargetLayerName()));
      return false;
    }

    // The dataset object is cast to a feature class; any other type throws a ClassCastException.
    referFc = (IFeatureClass) stDataInfo.getDatasetObj();
    if (referFc == null) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7684\u6570\u636e\u6e90\u4fe1\u606f\u4e22\u5931\u3002", stDataInfo.getSourceLayerName()));
      return false;
    }

    versionFc = targetWorkspace.openFeatureClass(stDataInfo.getTargetLayerName());
    if (versionFc == null) {
      logRecord.setLogInfo(String.format("\u627e\u4e0d\u5230\u7248\u672c\u5c42%s\u3002", stDataInfo.getTargetLayerName()));
      return false;
    }

    // The version layer needs the time field, and the incremental layer needs the modify-time,
    // task-id and change-type fields that update's query and loop read.
    int fieldIndex = versionFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TIME);
    if (fieldIndex < 0) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7f3a\u5931\u5b57\u6bb5%s\u3002", stDataInfo.getTargetLayerName(),
          UpdateFieldConstant.ST_FIELD_TIME));
      return false;
    }

    workFc = targetWorkspace.openFeatureClass(versionKeyInfo.getWorkLayer());
    if (workFc == null) {
      logRecord.setLogInfo(String.format("\u627e\u4e0d\u5230\u56fe\u5c42%s\u5bf9\u5e94\u7684\u589e\u91cf\u5c42%s\u3002", stDataInfo.getTargetLayerName(),
          versionKeyInfo.getWorkLayer()));
      return false;
    }

    fieldIndex = workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_MODIFY_TIME);
    if (fieldIndex < 0) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7f3a\u5931\u5b57\u6bb5%s\u3002", workFc.getName(),
          UpdateFieldConstant.ST_FIELD_MODIFY_TIME));
      return false;
    }
    fieldIndex = workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TASK_ID2);
    if (fieldIndex < 0) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7f3a\u5931\u5b57\u6bb5%s\u3002", workFc.getName(),
          UpdateFieldConstant.ST_FIELD_TASK_ID2));
      return false;
    }

    fieldIndex = workFc.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE);
    if (fieldIndex < 0) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u7f3a\u5931\u5b57\u6bb5%s\u3002", workFc.getName(),
          UpdateFieldConstant.ST_FIELD_CHANGE_TYPE));
      return false;
    }

    // These shared custom fields are the only attributes that addFeature and modifyFeature copy.
    cmCustomFields = CopyFeatureHelper.getCommonCustomFields((versionFc));
    // Minimum corner at MAX_VALUE and maximum corner at -MAX_VALUE, so the first real envelope
    // merged in takes its place.
    dataExtent = GeometryFunc.createEnvelope(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

    return true;
  }


  protected Boolean startEdit(LayerUpdateLogRecord logRecord) {
    // If this fails, update returns early, but its finally block still calls stopEdit.
    if (!CopyFeatureHelper.startEdit(versionFc)) {
      logRecord.setLogInfo(String.format("\u56fe\u5c42%s\u5bf9\u5e94\u7684\u7248\u672c\u5c42%s\u65e0\u6cd5\u542f\u52a8\u7f16\u8f91\u3002", stDataInfo.getTargetLayerName(),
          versionKeyInfo.getWorkLayer()));
      return false;
    }
    return true;
  }


  protected void updateExtent() {
    // The layer's current extent is read before the check. When dataExtent was gathered, the two
    // are merged and dataExtent is written back as the layer extent.
    IEnvelope srcExtent = versionFc.getExtent();
    if (dataExtent == null || dataExtent.isEmpty()) {
      return;
    }
    CopyFeatureHelper.unionExtent(dataExtent, srcExtent);
    versionFc.changeExtent(dataExtent);
  }

  /**
   * 撤销删除：将增量图层中记录的已删除要素重新添加到版本层。
   *
   * @param feature 包含了要素删除信息的来自增量图层的要素
   * @return
   */
  protected MyTuple<Boolean, String> addFeature(IFeature feature) {
    // A new buffer is filled from the change record's geometry and the shared custom fields;
    // dataExtent is also passed to the copy helper.
    IFeature trgFeatureBuffer = versionFc.createFeature();
    CopyFeatureHelper.copyFeature(feature, trgFeatureBuffer, versionFc.getSpatialReferenceSystem(),
        cmCustomFields, this.dataExtent);

    // The insert goes through the loop's shared cursor, so this method works only while update's
    // loop holds it open.
    boolean saveSuccess = versionInsertCursor.insertFeature(trgFeatureBuffer);
    if (!saveSuccess) {
      String msg = String.format("OID\u4e3a%s\u7684\u8981\u7d20\u4fdd\u5b58\u5931\u8d25\u3002", feature.getObjectId());
      throw new RuntimeException(msg);
    }
    return new MyTuple<>(true, "");
  }

  /**
   * 撤销修改：将版本层中对应的要素恢复为最临近的已更新要素。
   *
   * @param feature
   * @param updateDateTime 要素的当前修改日期
   * @return
   */
  protected MyTuple<Boolean, String> modifyFeature(IFeature feature, Date updateDateTime) {
    // Matches version features on the change record's unique-field value; only the first feature
    // the cursor returns is restored.
    IQueryFilter filter = DataUpdateHelper.buildUniqueFldFilter(feature, uniqueField, "");
    //获取待恢复要素
    IFeatureCursor updateCursor = versionFc.updateFeature(filter);
    if (updateCursor == null) {
      String msg = String.format("\u56fe\u5c42%s\u7684OID\u4e3a%s\u7684\u8981\u7d20\u67e5\u8be2\u5bf9\u5e94\u7684\u53d8\u5316\u8981\u7d20\u5931\u8d25\u3002", stDataInfo.getTargetLayerName(),
          feature.getObjectId());
      throw new RuntimeException(msg);
    }
    try {
      IFeature targetFeature = updateCursor.nextFeature();
      if (targetFeature != null) {
        //按修改时间查找该要素最临近的已更新要素
        IFeature lastFeature = DataUpdateHelper.findLastUpdatedFeature(dataSourceDTO, feature,
            updateDateTime,
            uniqueField);
        if (lastFeature == null) {
          String msg = String.format("\u56fe\u5c42%s\u7684OID\u4e3a%s\u7684\u8981\u7d20\u627e\u4e0d\u5230\u6700\u4e34\u8fd1\u8981\u7d20\u3002",
              stDataInfo.getTargetLayerName(), feature.getObjectId());
          return new MyTuple<Boolean, String>(false, msg);
        }
        CopyFeatureHelper.copyCustomFields(cmCustomFields, lastFeature, targetFeature);
        targetFeature.setGeometry(lastFeature.getGeometry());
        if (targetFeature.getGeometry() != null) {
          // Restored geometry grows dataExtent, so updateExtent covers features moved back outside
          // the copied extent.
          CopyFeatureHelper.unionExtent(dataExtent, targetFeature.getGeometry().getEnvelope());
        }
        updateCursor.updateFeature(targetFeature);
        return new MyTuple<Boolean, String>(true, "");
      } else {
        String msg = String.format("\u56fe\u5c42%s\u7684OID\u4e3a%s\u7684\u8981\u7d20\u672a\u627e\u5230\u5bf9\u5e94\u7684\u53d8\u5316\u8981\u7d20\u3002",
            stDataInfo.getTargetLayerName(), feature.getObjectId());
        return new MyTuple<Boolean, String>(false, msg);
      }
    } finally {
      // Released on every exit, including exceptions thrown while restoring.
      if (updateCursor != null) {
        updateCursor.release();
      }
    }
  }

  /**
   * 因增加而删除要素的撤销操作。
   *
   * @param feature 包含了要素增加信息的来自增量图层的要素
   * @return
   */
  protected MyTuple<Boolean, String> deleteFeature(IFeature feature) {
    // The filter's where clause is run as a raw SQL delete, so every version feature with that
    // unique value is removed, not only one.
    IQueryFilter filter = DataUpdateHelper.buildUniqueFldFilter(feature, uniqueField, "");
    String sql = String.format("delete from %s where %s", versionFc.getName(), filter.getWhereClause());

    try {
      //此处执行批量删除
      targetWorkspace.excuteSql(sql);
    } catch (Exception e) {
      e.printStackTrace();
      // The original exception is printed and a layer-level message is thrown, which aborts
      // update's loop and discards the edit.
      throw new RuntimeException(
          String.format("\u56fe\u5c42%s\u6279\u91cf\u5220\u9664\u6570\u636e\u5931\u8d25", stDataInfo.getSourceLayerName()));
    }

    return new MyTuple<Boolean, String>(true, "");
  }

  /**
   * Messages are sent only when a listener has been set.
   */
  protected void invokeProgressMessageChanged(String message) {
    if (null != progressMessageChanged) {
      progressMessageChanged.callBack(message);
    }
  }
}
