package com.garralin.adf.dms.common.web;

import lombok.Data;

/**
 * Stand-in for the platform's REST result envelope: a success flag, a code, a message and the data.
 */
@Data
public class Response<T> {
    private boolean success = true;
    private int code = 200;
    private String message = "success";
    private T data;

    public static <T> Response<T> ok(T data) {
        Response<T> response = new Response<>();
        response.setData(data);
        return response;
    }

    public static <T> Response<T> ok() {
        return new Response<>();
    }
}
