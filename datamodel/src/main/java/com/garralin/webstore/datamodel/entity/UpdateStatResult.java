package com.garralin.webstore.datamodel.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Date;

/**
 * Constructor parameters follow field order, so reordering fields shifts callers' arguments; the
 * no-arg constructor is the one MyBatis uses.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UpdateStatResult implements Serializable {
    private String configId;
    private String name;
    private Integer add;
    private Integer modify;
    private Integer delete;
    private Date updateTime;
    private String datasetNameNow;
    private String dsKey;
    private String datasetId;
}
