/*
 * Single-method contract for running one UpdateTask, with no result returned.
 */
package com.garralin.webstore.update.manager.task;

import com.garralin.webstore.update.entity.UpdateTask;

public interface IUpdateTaskExecutor {
    void execute(UpdateTask task);
}
