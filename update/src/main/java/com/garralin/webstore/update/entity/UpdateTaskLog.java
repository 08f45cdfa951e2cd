/*
 * Mutable Lombok bean for one task log entry, where level is plain text rather than an enum, so
 * any string is accepted.
 */
package com.garralin.webstore.update.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 更新任务日志
 *
 */
@Data
public class UpdateTaskLog implements Serializable {

    private Long id;

    private Long taskId;

    private Date time;

    private String layerName;

    private String content;

    private String level;
}
