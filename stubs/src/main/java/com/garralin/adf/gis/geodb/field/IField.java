package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's field definition.
 */
public interface IField {

    String getName();

    void setName(String name);

    String getAliasName();

    void setAliasName(String aliasName);

    FieldType getFieldType();

    IField clone();
}
