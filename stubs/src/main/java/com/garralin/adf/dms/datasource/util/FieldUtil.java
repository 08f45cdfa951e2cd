package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

/**
 * Stand-in for the platform's field conversions and standard fields.
 */
public class FieldUtil {

    public static FieldDTO convertField(IField field) {
        FieldDTO dto = new FieldDTO();
        dto.setName(field.getName());
        dto.setAliasName(field.getAliasName());
        dto.setFieldType(field.getFieldType().getValue());
        int length = field instanceof Field ? ((Field) field).getLength() : 0;
        dto.setLength(length > 0 ? length : null);
        dto.setNullable(field.getFieldType() != FieldType.OID);
        return dto;
    }

    public static IField convertField(FieldDTO dto) {
        FieldType type = FieldType.getByValue(dto.getFieldType());
        if (type == null) {
            throw new IllegalArgumentException("unknown field type of " + dto.getName() + ": " + dto.getFieldType());
        }
        if (type == FieldType.Shape) {
            return new GeometryField(dto.getName(), dto.getAliasName(), null);
        }
        return new Field(dto.getName(), dto.getAliasName(), type, dto.getLength() == null ? 0 : dto.getLength());
    }

    public static IField buildShapeField(String name, String alias, GeometryType type, int srid) {
        return new GeometryField(name, alias, SpatialReferenceSystemFunc.createSpatialReference(srid));
    }

    public static IField buildObjectIdField(String name, String alias) {
        return new Field(name, alias, FieldType.OID);
    }
}
