package com.garralin.adf.dms.common.web;

import com.garralin.adf.gis.basic.PageList;
import com.github.pagehelper.PageInfo;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's paged REST result envelope: the rows of one page and the total count.
 */
@Data
public class ResponsePage<T> {
    private boolean success = true;
    private int code = 200;
    private String message = "success";
    private List<T> data;
    private long total;

    public static <T> ResponsePage<T> ok(PageList<T> page) {
        ResponsePage<T> response = new ResponsePage<>();
        response.setData(page.getData());
        response.setTotal(page.getTotal());
        return response;
    }

    public static <T> ResponsePage<T> ok(PageInfo<T> page) {
        ResponsePage<T> response = new ResponsePage<>();
        response.setData(page.getList());
        response.setTotal(page.getTotal());
        return response;
    }
}
