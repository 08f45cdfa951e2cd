package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * Stand-in for the platform's field description: name, alias, FieldType value, text length,
 * scale, nullability and default value.
 */
@Data
public class FieldDTO {
    private String name;
    private String aliasName;
    private Integer fieldType;
    private Integer length;
    private Integer scale;
    private Boolean nullable;
    private Object defaultValue;
}
