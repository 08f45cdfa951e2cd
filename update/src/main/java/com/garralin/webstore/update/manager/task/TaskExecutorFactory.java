/*
 * Maps each update task type to a freshly created executor, so every call returns a new instance.
 */
package com.garralin.webstore.update.manager.task;

import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;

public class TaskExecutorFactory {
    public static IUpdateTaskExecutor getTaskExecutor(UpdateTaskTypeEnum taskTypeEnum){
        switch (taskTypeEnum){
            case Update:
                return new UpdateTaskExecutor();
            case Register:
                return new RegisterTaskExecutor();
            // Cancel tasks are handled by the revoke executor.
            case Cancel:
                return new RevokeTaskExecutor();
            case Input:
                return new InputTaskExecutor();
            // Unlisted types yield null, so callers must check the result.
            default:
                return null;
        }
    }
}
