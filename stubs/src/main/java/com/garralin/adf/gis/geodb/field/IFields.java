package com.garralin.adf.gis.geodb.field;

/**
 * Stand-in for the platform's ordered field collection.
 */
public interface IFields extends Iterable<IField> {

    int getFieldCount();

    IField getField(int index);

    /** The index of the field of that name (case-insensitive), -1 when absent. */
    int findFieldIndex(String name);

    void addField(IField field);
}
