package com.garralin.adf.dms.common.gis;

import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for the platform's feature copy between feature classes. Each source feature gives one
 * target feature: its geometry, the values of the fields of the same name (case-insensitive),
 * then the default values, then the property-value callback (source row, target row). A feature
 * that cannot be saved is reported to the error callback and counted as failed; the others are
 * kept. The copy runs in one transaction of the target workspace unless one is already open.
 */
public class VectorDataTransfer {
    private Map<String, Object> defaultValues = new HashMap<>();
    private BiConsumer<IRow, IRow> propertyValueSettingCallback;
    private Consumer<String> errorCallback;

    public void setDefaultValues(Map<String, Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new HashMap<>() : defaultValues;
    }

    public void setPropertyValueSettingCallback(BiConsumer<IRow, IRow> propertyValueSettingCallback) {
        this.propertyValueSettingCallback = propertyValueSettingCallback;
    }

    public void setErrorCallback(Consumer<String> errorCallback) {
        this.errorCallback = errorCallback;
    }

    public TransferResult copyFeature(IFeatureClass source, IFeatureClass target, IQueryFilter filter) {
        return copyFeature(source, target, filter, new RefObject<>());
    }

    /** Copies the features the filter selects (all for null); the extent of the copied geometries goes to outExtent. */
    public TransferResult copyFeature(IFeatureClass source, IFeatureClass target, IQueryFilter filter,
            RefObject<IEnvelope> outExtent) {
        TransferResult result = new TransferResult();
        IFields targetFields = target.getFields();
        IEnvelope extent = null;
        String firstError = null;
        IFeatureWorkspace workspace = target.getWorkspace();
        boolean ownTransaction = !workspace.getInTransaction();
        if (ownTransaction) {
            workspace.beginTransaction();
        }
        IFeatureCursor sourceCursor = null;
        IFeatureCursor insertCursor = null;
        try {
            sourceCursor = source.searchFeature(filter);
            insertCursor = target.insertFeature();
            for (IFeature feature = sourceCursor.nextFeature(); feature != null; feature = sourceCursor.nextFeature()) {
                result.setTotalCount(result.getTotalCount() + 1);
                try {
                    IFeature buffer = target.createFeature();
                    for (int i = 0; i < targetFields.getFieldCount(); i++) {
                        IField field = targetFields.getField(i);
                        int sourceIndex = feature.getFields().findFieldIndex(field.getName());
                        if (sourceIndex >= 0 && field.getFieldType() != FieldType.OID && field.getFieldType() != FieldType.Shape) {
                            buffer.setValue(i, feature.getValue(sourceIndex));
                        }
                    }
                    IGeometry geometry = feature.getGeometry();
                    if (geometry != null && !SpatialReferenceSystemFunc.equals(source.getSpatialReferenceSystem(),
                            target.getSpatialReferenceSystem())) {
                        geometry = geometry.projectToCopy(source.getSpatialReferenceSystem(), target.getSpatialReferenceSystem());
                    }
                    buffer.setGeometry(geometry);
                    for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                        int index = targetFields.findFieldIndex(entry.getKey());
                        if (index >= 0) {
                            buffer.setValue(index, entry.getValue());
                        }
                    }
                    if (propertyValueSettingCallback != null) {
                        propertyValueSettingCallback.accept(feature, buffer);
                    }
                    insertCursor.insertFeature(buffer);
                    result.setSuccessCount(result.getSuccessCount() + 1);
                    extent = geometry == null ? extent : grow(extent, geometry.getEnvelope());
                } catch (RuntimeException e) {
                    result.setFailCount(result.getFailCount() + 1);
                    String message = String.format("%s feature %s was not copied to %s: %s", source.getName(),
                            feature.getObjectId(), target.getName(), e.getMessage());
                    firstError = firstError == null ? message : firstError;
                    if (errorCallback != null) {
                        errorCallback.accept(message);
                    }
                }
            }
            if (ownTransaction) {
                workspace.commitTransaction();
            }
            result.setSuccess(result.getFailCount() == 0);
            result.setErrorMessage(firstError == null ? "" : String.format("%d of %d features failed, first: %s",
                    result.getFailCount(), result.getTotalCount(), firstError));
        } catch (RuntimeException e) {
            if (ownTransaction) {
                workspace.rollbackTransaction();
            }
            result.setSuccess(false);
            result.setSuccessCount(0);
            result.setErrorMessage(String.format("copying %s to %s failed: %s", source.getName(), target.getName(), e.getMessage()));
            extent = null;
            if (errorCallback != null) {
                errorCallback.accept(result.getErrorMessage());
            }
        } finally {
            if (sourceCursor != null) {
                sourceCursor.release();
            }
            if (insertCursor != null) {
                insertCursor.release();
            }
        }
        if (outExtent != null) {
            outExtent.set(extent);
        }
        return result;
    }

    private static IEnvelope grow(IEnvelope extent, IEnvelope envelope) {
        if (envelope.isEmpty()) {
            return extent;
        }
        if (extent == null) {
            return GeometryFunc.createEnvelope(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
        }
        extent.setRange(Math.min(extent.getXMin(), envelope.getXMin()), Math.min(extent.getYMin(), envelope.getYMin()),
                Math.max(extent.getXMax(), envelope.getXMax()), Math.max(extent.getYMax(), envelope.getYMax()));
        return extent;
    }
}
