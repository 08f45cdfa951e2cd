/*
 * Builds attribute query filters for feature updates and reads change-type and update-time values
 * from work features. findLastUpdatedFeature combines the unique-field condition from
 * buildUniqueFldFilter with a task and date condition, opens its own workspace and returns the
 * first match in descending batch order. getUpdateQueryFilter turns a map of change types to
 * ';'-separated values into one where clause, quoting the values unless the change-type field is
 * numeric. The two getWorkChangeType overloads map a stored description back to its enum value,
 * and getWorkUpdateTime requires a non-null Date.
 */
package com.garralin.webstore.update.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.webstore.datamodel.constant.STDataChangeTypeEnum;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 数据更新辅助类
 **/
public class DataUpdateHelper {


    /**
     * 查找当前数据集中上一版本的要素对象
     * @param dataSourceDTO 数据源连接信息
     * @param workFeature 当前数据集要素对象
     * @param updateDateTime 要素更新时间
     */
    public static IFeature findLastUpdatedFeature(DatabaseDTO dataSourceDTO, IFeature workFeature, Date updateDateTime, String uniqueField) {

        //获取要素对象字段索引位置
        int taskIdIndex = workFeature.getFields().findFieldIndex(UpdateFieldConstant.ST_FIELD_TASK_ID2);
        //获取要素对象 FTASKID2 字段值，采集任务编号
        String taskId = workFeature.getValue(taskIdIndex).toString();
        //格式化日期字段
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //组织查找过滤条件
        String whereClause = String.format("(%s<>%s or %s is null) and %s<='%s'",
                UpdateFieldConstant.ST_FIELD_TASK_ID,
                taskId,
                UpdateFieldConstant.ST_FIELD_TASK_ID,
                UpdateFieldConstant.ST_FIELD_TIME,
                dateFormat.format(updateDateTime));

        //构建勾检查询过滤器对象
        IQueryFilter filter = buildUniqueFldFilter(workFeature, uniqueField, whereClause);
        //历史要素，按照更新批次降序排序
        filter.setPostfixClause( String.format("order by %s desc",UpdateFieldConstant.ST_FIELD_TASK_ID2));

        //查找上一版本要素数据集
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        // Uses its own workspace opened from dataSourceDTO and reopens the class by name. That
        // workspace is closed in the finally block on every path.
        try {
            // The filter built above keeps rows with the same unique-field value whose
            // ST_FIELD_TASK_ID differs from this feature's ST_FIELD_TASK_ID2 value or is null.
            // Their time must be at most the update day formatted as yyyy-MM-dd, so the time of
            // day is dropped, and the task id is placed in the clause unquoted.
            IFeatureClass workFc = workspace.openFeatureClass(workFeature.getFeatureClass().getName());
            IFeatureCursor sourceCursor = workFc.searchFeature(filter);
            if (sourceCursor != null) {
                try {
                    // Only the first row is read; with the descending order on ST_FIELD_TASK_ID2,
                    // it is the one with the highest batch value. The cursor is released whether
                    // or not the read succeeds.
                    return sourceCursor.nextFeature();
                } finally {
                    sourceCursor.release();
                }

            }
            // A null cursor also gives null.
            return null;
        } finally {
            workspace.close();
        }
    }

    /**
     * Each of Add, Delete, AllChange, ShapeChange and PropertyChange must map to a non-null
     * string, because getChangeTypeFilter splits the value directly. Each type yields its own
     * or-group, and the five groups are joined by or.
     */
    public static IQueryFilter getUpdateQueryFilter(IFeatureClass featureClass, Map<STDataChangeTypeEnum, String> dicUpdateValue, String filter,String fldChangeType) {

        //获取变化类型字段类型，如果字段类型为数值类型按照数值类型处理
        int changeTypeIndex = featureClass.getFields().findFieldIndex(fldChangeType);
        IField fld = featureClass.getFields().getField(changeTypeIndex);

        String strFilter ="";
        // Decimal, Double, Short, Int, Long and Float fields take bare values, and every other
        // type, strings included, gets quoted values. E.g. a numeric field F with Add "1;2" and
        // the other four empty gives F=1 or F=2 or 1=0 or 1=0 or 1=0 or 1=0.
        if (fld.getFieldType() == FieldType.Decimal || fld.getFieldType() == FieldType.Double || fld.getFieldType() == FieldType.Short || fld.getFieldType() == FieldType.Int || fld.getFieldType() == FieldType.Long || fld.getFieldType() == FieldType.Float) {

            strFilter = String.format("%s or %s or %s or %s or %s",
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.Add),fldChangeType, false),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.Delete),fldChangeType, false),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.AllChange),fldChangeType, false),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.ShapeChange),fldChangeType, false),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.PropertyChange),fldChangeType, false));
        }
        else {
            strFilter = String.format("%s or %s or %s or %s or %s",
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.Add), fldChangeType,true),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.Delete), fldChangeType,true),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.AllChange), fldChangeType,true),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.ShapeChange), fldChangeType,true),
                    getChangeTypeFilter(dicUpdateValue.get(STDataChangeTypeEnum.PropertyChange), fldChangeType,true));
        }
        // A non-blank extra filter is and-ed on, with both sides in parentheses, so the or-chain
        // keeps its meaning.
        if (!StringUtil.isEmptyOrWhiteSpace(filter)) {
            strFilter = String.format("(%s) and (%s)", strFilter, filter);
        }
        IQueryFilter resultFilter = new QueryFilter();
        resultFilter.setWhereClause(strFilter);
        return resultFilter;
    }

    private static String getChangeTypeFilter(String changeValue,String fldChangeType,boolean isString)
    {
        // Values are separated by ';' and empty pieces are dropped. For example, "A;;B" with a
        // string field gives "F='A' or F='B'". A value without pieces gives 1=0, which matches
        // nothing.
        String[] values = changeValue.split(";");
        List<String> valueList = Arrays.stream(values).filter(StringUtil::isNotEmpty).collect(Collectors.toList());
        if (valueList.isEmpty()) {
            return "1=0";
        }
        if (isString)
        {
            return valueList.stream().map(f -> String.format("%s='%s'",fldChangeType,f)).collect(Collectors.joining(" or "));
        }
        else {
            return valueList.stream().map(f -> String.format("%s=%s",fldChangeType,f)).collect(Collectors.joining(" or "));
        }
    }



    /**
     * 创建唯一字段过滤器对象
     */
    public static IQueryFilter buildUniqueFldFilter(IRow feature, String uniqueField, String otherFilter) {
        //根据唯一字段构建过滤条件
        List<String> conditions = new ArrayList<>();
        // The unique field's value in the given row becomes an equality test. A string value has
        // each single quote doubled, so a'b becomes F = 'a''b', while any other type is written
        // unquoted through its string form.
        int index = feature.getFields().findFieldIndex(uniqueField);
        IField field = feature.getFields().getField(index);
        if (field.getFieldType() == FieldType.String)
        {
            //转义单引号，避免拼接语句出错
            String condition = String.format("%s = '%s'",
                    uniqueField,
                    String.valueOf(feature.getValue(index)).replace("'", "''"));
            conditions.add(condition);
        }
        else {
            String condition = String.format("%s = %s",
                    uniqueField,
                    feature.getValue(index));
            conditions.add(condition);
        }
        //其他过滤条件
        if(!StringUtil.isEmptyOrWhiteSpace(otherFilter)){
            // A non-blank extra condition follows the unique-field test, joined with and.
            conditions.add(otherFilter);
        }
        //拼接唯一要素过滤语句
        String sql = String.join(" and ",conditions);

        //组装获取历史要素查询条件对象
        IQueryFilter filter  = new QueryFilter();
        filter.setWhereClause(sql);
        return filter;
    }

    /**
     * Compares the text with each description in the order Delete, Add, AllChange, PropertyChange,
     * ShapeChange and returns the first match; text that matches none of them gives null.
     */
    public static STDataChangeTypeEnum getWorkChangeType(String changeType)
    {

        if(STDataChangeTypeEnum.Delete.getDesc().equals(changeType)){
            return STDataChangeTypeEnum.Delete;
        }else if(STDataChangeTypeEnum.Add.getDesc().equals(changeType)){
            return STDataChangeTypeEnum.Add;
        }else if(STDataChangeTypeEnum.AllChange.getDesc().equals(changeType)){
            return STDataChangeTypeEnum.AllChange;
        }else if(STDataChangeTypeEnum.PropertyChange.getDesc().equals(changeType)){
            return STDataChangeTypeEnum.PropertyChange;
        }else if(STDataChangeTypeEnum.ShapeChange.getDesc().equals(changeType)){
            return STDataChangeTypeEnum.ShapeChange;
        }else {
            return null;
        }
    }


    public static STDataChangeTypeEnum getWorkChangeType(IFeature feature,int fldIndex)
    {
       // A null field value is passed on as an empty string, so the text overload always receives
       // a string.
       Object changeValue = feature.getValue(fldIndex);
       return  getWorkChangeType(changeValue==null?"":changeValue.toString());


    }

    public static Date getWorkUpdateTime(IFeature feature,int fldIndex)
    {
        //获取更新时间，更新要素时间字段需要保持统一
        // The field must hold a Date, because any other type fails this cast. A null value throws
        // with the layer name and OID.
        Date updateDateTime = (Date) feature.getValue(fldIndex);

        if(updateDateTime == null){
            throw new RuntimeException(String.format("图层%s的OID为%s的要素更新时间字段值异常。",feature.getFeatureClass().getName(),feature.getObjectId()));
        }
        return updateDateTime;
    }
}
