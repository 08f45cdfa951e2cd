/*
 * Copies features from one feature class into another inside a workspace transaction. startEdit
 * opens a transaction on the target's workspace when none is active, and stopEdit commits or rolls
 * it back, so copies are bracketed between the two. For each feature, copyFeature reprojects the
 * geometry when the reference systems differ and widens a shared extent envelope in place. It then
 * copies attribute values for a list of upper-cased names, like the one getCommonCustomFields
 * returns, through copyCustomFields and copyFieldValueByName. setExtendFields and setValue write
 * extra name-value pairs into a row and skip names the row lacks.
 */
package com.garralin.webstore.update.util;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 复制要素辅助类
 **/
public class CopyFeatureHelper {

    /**
     * 获取要素间共有自定义字段列表
     */
    public static List<String> getCommonCustomFields(IFeatureClass fcSource) {
        // Collects the names of every field of the one given class except OID and shape fields.
        // Names are upper-cased with the root locale, so names that differ only in case count
        // once; e.g. OBJECTID (OID), SHAPE, Name and NAME give [NAME].
        List<String> result = new ArrayList<>();
        IFields fields = fcSource.getFields();
        for (IField fld : fields) {
            if (fld.getFieldType() == FieldType.OID || fld.getFieldType() == FieldType.Shape) {
                continue;
            }
            if (!result.contains(fld.getName().toUpperCase(Locale.ROOT))) {
                result.add(fld.getName().toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Returns false only when the class has no workspace. An already active transaction is reused
     * rather than nested, and true is returned in both other cases.
     */
    public static Boolean startEdit(IFeatureClass trgFeatureClass) {

        IFeatureWorkspace workspace = trgFeatureClass.getWorkspace();
        if (workspace == null) {
            return false;
        }
        if (!workspace.getInTransaction()) {
            //开启事务
            workspace.beginTransaction();
        }
        return true;
    }

    /**
     * Does nothing without a workspace or without an active transaction; otherwise isSave chooses
     * between commit and rollback, which ends the transaction that startEdit opened.
     */
    public static void stopEdit(IFeatureClass trgFeatureClass, boolean isSave) {

        IFeatureWorkspace workspace = trgFeatureClass.getWorkspace();
        if (workspace == null) {
            return;
        }
        if (workspace.getInTransaction()) {
            //提交或回滚事务
            if(isSave){
                workspace.commitTransaction();
            }
            else {
                workspace.rollbackTransaction();
            }

        }
    }


    /**
     * 复制要素
     */
    public static Boolean copyFeature(IFeature sourceFeature,
                                      IFeature targetFeature,
                                      ISpatialReferenceSystem spatialReference,
                                      List<String> targetFields,IEnvelope dataExtent) {

        // When the source class's reference system equals spatialReference, the target receives
        // the very geometry object read from the source; otherwise projectToCopy converts it from
        // the source class's system into spatialReference.
        IGeometry sourceGeometry = sourceFeature.getGeometry();
        IGeometry copyGeometry = null;

        //判断空间参考是否相同，不相同进行空间投影操作
        if (!SpatialReferenceSystemFunc.equals(sourceFeature.getFeatureClass().getSpatialReferenceSystem(), spatialReference)) {
            copyGeometry = sourceGeometry.projectToCopy(sourceFeature.getFeatureClass().getSpatialReferenceSystem(), spatialReference);
        }else {
            copyGeometry = sourceGeometry;
        }

        //设置复制要素的shape 属性
        targetFeature.setGeometry(copyGeometry);

        // dataExtent is widened in place and must be non-null whenever a geometry is present; a
        // null geometry leaves it unchanged, and the attributes are still copied.
        if(copyGeometry != null){
            unionExtent(dataExtent,copyGeometry.getEnvelope());
        }

        //复制属性字段到要素
        CopyFeatureHelper.copyCustomFields(targetFields,
                sourceFeature,
                targetFeature);

        // Always reports success; failures surface only as exceptions from the calls above.
        return true;
    }


    public static void copyCustomFields(List<String> cmCustomFields,
                                        IRow srcFeature,
                                        IRow trgFcBuffer) {
        // Each name is used as both the source and the target name, so a name missing on either
        // side is skipped by copyFieldValueByName.
        for (String name : cmCustomFields) {
            CopyFeatureHelper.copyFieldValueByName(srcFeature, trgFcBuffer, name, name);
        }
    }


    /**
     * 拷贝字段值到新的要素
     *
     * @param srcFeature  原始要素
     * @param desFeature  要素
     * @param srcFldName  原始要素字段名称
     * @param desFldName  要素字段名称
     */
    public static void copyFieldValueByName(IRow srcFeature, IRow desFeature, String srcFldName, String desFldName) {

        //查找原始要素字段索引信息
        int srcIndex = srcFeature.getFields().findFieldIndex(srcFldName);
        // A source field that is not found (-1) means nothing is written to the target.
        if(srcIndex == -1){
            return;
        }
        Object objValue = srcFeature.getValue(srcIndex);

        //查找替换后要素字段索引信息
        int desIndex = desFeature.getFields().findFieldIndex(desFldName);
        // When the target lacks the name, the two shape-measure spellings are swapped, e.g.
        // SHAPE_LENGTH is retried as SHAPE.LEN and SHAPE.AREA as SHAPE_AREA. The switch is
        // case-sensitive, so only these upper-case forms are translated, and any other name is
        // looked up a second time unchanged.
        if(desIndex == -1){
            //联创库字段名称配置了基态操作符，进行转化处理
            switch (desFldName) {
                case "SHAPE_LENGTH":
                    desFldName = "SHAPE.LEN";
                    break;
                case "SHAPE_AREA":
                    desFldName = "SHAPE.AREA";
                    break;
                case "SHAPE.LEN":
                    desFldName = "SHAPE_LENGTH";
                    break;
                case "SHAPE.AREA":
                    desFldName = "SHAPE_AREA";
                    break;
                default:
                    break;
            }
            desIndex = desFeature.getFields().findFieldIndex(desFldName);
        }

        if(desIndex == -1)
        {
            return;
        }

        desFeature.setValue(desIndex, objValue);
    }


    /**
     * 设置要素图层对应字段值
     */
    public static void setExtendFields(IRow buffer,Map<String,String> dicExtendFields )
    {
        try
        {
            // A null or empty map writes nothing. Otherwise each key is written through setValue,
            // and an exception ends the loop, leaving later keys unset, and is only printed.
            if ( (dicExtendFields == null) || (dicExtendFields.size() == 0))
            {
                return;
            }

            for ( String item: dicExtendFields.keySet())
            {
                setValue(buffer, item, dicExtendFields.get(item  ));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    public static void setValue(IRow buffer,String fldName,Object fldValue)
    {

        // Names the row lacks are skipped without error.
        int targetIndex = buffer.getFields().findFieldIndex(fldName);
        if (targetIndex > -1)
        {
            buffer.setValue(targetIndex, fldValue);
        }

    }

    /**
     * Grows extent1 in place to cover extent2, which is only read; e.g. (0,0)-(10,10) with
     * (5,-2)-(12,8) becomes (0,-2)-(12,10).
     */
    public static void unionExtent(IEnvelope extent1,IEnvelope extent2){
        extent1.setXMin(Math.min(extent1.getXMin(), extent2.getXMin()));
        extent1.setYMin(Math.min(extent1.getYMin(), extent2.getYMin()));
        extent1.setXMax(Math.max(extent1.getXMax(), extent2.getXMax()));
        extent1.setYMax(Math.max(extent1.getYMax(), extent2.getYMax()));
    }
}
