/*
 * Immutable pair of two values, read directly through public final fields.
 */
package com.garralin.webstore.update.constant;

public class MyTuple<A, B> {

    public final A item1;

    public final B item2;

    public MyTuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
