/*
 * Records one ingest of spatial data: map number, database key and dataset, phase and data type,
 * scale, the transaction it ran in, start and finish times, and where its metadata and object id
 * field are found.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 空间数据入库信息
 *
 */
@Data
public class InputSpatialData implements Serializable {

    private Long id;

    private String mapNo;

    private String dbKey;

    private String physicalDatasetName;

    /**
     * 时相
     */
    private String year;

    /**
     * 数据类型
     */
    private String dataType;

    private String scale;

    private String transactionId;

    private Date startTime;

    private Date finishedTime;

    private String metadataPath;

    private String metaTableName;

    private String metaDataId;

    private String oidFieldName;
}
