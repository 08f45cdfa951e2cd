package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's field data types. The constants String, Long, ... shadow java.lang
 * inside this body.
 */
public enum FieldType {
    OID(1),
    Short(2),
    Int(3),
    Long(4),
    Float(5),
    Double(6),
    Decimal(7),
    String(8),
    DateTime(9),
    Shape(10);

    private final int value;

    FieldType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type of that value, null when unknown. */
    public static FieldType getByValue(Integer value) {
        for (FieldType type : values()) {
            if (value != null && type.value == value) {
                return type;
            }
        }
        return null;
    }
}
