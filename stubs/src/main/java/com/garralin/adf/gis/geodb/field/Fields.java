package com.garralin.adf.gis.geodb.field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's mutable field collection. Names are matched case-insensitively.
 */
public class Fields implements IFields {
    private final List<IField> list = new ArrayList<>();

    @Override
    public int getFieldCount() {
        return list.size();
    }

    @Override
    public IField getField(int index) {
        return list.get(index);
    }

    @Override
    public int findFieldIndex(String name) {
        for (int i = 0; name != null && i < list.size(); i++) {
            if (name.equalsIgnoreCase(list.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The field of that name, null when absent. */
    public IField findField(String name) {
        int index = findFieldIndex(name);
        return index < 0 ? null : list.get(index);
    }

    @Override
    public void addField(IField field) {
        list.add(field);
    }

    @Override
    public Iterator<IField> iterator() {
        return list.iterator();
    }
}
