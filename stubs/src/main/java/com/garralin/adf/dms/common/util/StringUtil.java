package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the platform's string helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isEmptyOrWhiteSpace(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Splits on the literal separator, drops blank parts and converts each trimmed part.
     */
    public static <T> List<T> split(String text, String separator, Function<String, T> converter) {
        List<T> result = new ArrayList<>();
        if (isEmptyOrWhiteSpace(text)) {
            return result;
        }
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!isEmptyOrWhiteSpace(part)) {
                result.add(converter.apply(part.trim()));
            }
        }
        return result;
    }
}
