package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's plain field definition: a name, an alias, a type and, for text, a
 * length (0 when not limited).
 */
public class Field implements IField, Cloneable {
    private String name;
    private String aliasName;
    private final FieldType fieldType;
    private final int length;

    public Field(String name, String aliasName, FieldType type) {
        this(name, aliasName, type, 0);
    }

    public Field(String name, String aliasName, FieldType type, int length) {
        this.name = name;
        this.aliasName = aliasName;
        this.fieldType = type;
        this.length = length;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /** The alias, or the name when no alias is set. */
    @Override
    public String getAliasName() {
        return aliasName == null || aliasName.isEmpty() ? name : aliasName;
    }

    @Override
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }

    public int getLength() {
        return length;
    }

    @Override
    public Field clone() {
        try {
            return (Field) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
