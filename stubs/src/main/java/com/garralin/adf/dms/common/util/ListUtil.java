package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's list helpers. A null list counts as empty.
 */
public class ListUtil {

    /**
     * The first item that matches, or null.
     */
    public static <T> T find(List<T> list, Predicate<T> match) {
        if (list != null) {
            for (T item : list) {
                if (match.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static <T> List<T> findAll(List<T> list, Predicate<T> match) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (match.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T, R> List<R> convertAll(List<T> list, Function<T, R> converter) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                result.add(converter.apply(item));
            }
        }
        return result;
    }
}
