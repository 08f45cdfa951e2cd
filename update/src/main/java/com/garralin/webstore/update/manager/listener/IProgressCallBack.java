/*
 * Single-method callback contract passing a boxed Integer progress value, which may be null.
 */
package com.garralin.webstore.update.manager.listener;

public interface IProgressCallBack {
    void callBack(Integer progress);
}
