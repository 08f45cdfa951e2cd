/*
 * Mutable Lombok bean for one update task record, whose property names reappear in UpdateTaskDTO,
 * which adds timeCost.
 */
package com.garralin.webstore.update.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 时空数据更新任务
 *
 */
@Data
public class UpdateTask implements Serializable {

    private Long id;

    private String name;

    private Integer taskType;

    /**
     * Holds a TaskStatusEnum code, and getByValue reads a null or unknown code as Ready.
     */
    private Integer status;

    private String param;

    private Integer progress;

    private Date startTime;

    private Date endTime;

    private Integer succeed;

    private String log;

    private Date createDateTime;

    private String createPerson;

    private String resPerson;

    private String description;
}
