/*
 * Single-method callback contract passing one String message to an implementation.
 */
package com.garralin.webstore.update.manager.listener;

public interface IProgressMessageCallBack {
    void callBack(String message);
}
