package com.garralin.adf.gis.basic;

/**
 * Stand-in for the platform's holder of an out-parameter.
 */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
