package com.garralin.adf.gis.basic;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's page of results: the rows of one page and the total count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageList<T> {
    private List<T> data;
    private long total;
}
