package com.garralin.adf.gis.basic;

import java.util.Arrays;
import java.util.Optional;

/**
 * Stand-in for the platform's contract of int-coded enums.
 */
public interface IEnum {

    int getValue();

    String getDesc();

    /**
     * The constant of the enum class whose value is the given one; empty for null or an unknown value.
     */
    static <T extends IEnum> Optional<T> getByValue(Class<T> enumClass, Integer value) {
        if (value == null || enumClass.getEnumConstants() == null) {
            return Optional.empty();
        }
        return Arrays.stream(enumClass.getEnumConstants()).filter(e -> e.getValue() == value).findFirst();
    }
}
