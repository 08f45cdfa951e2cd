package com.garralin.webstore.api.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pool that the task executors fetch by name to run update, import and export tasks.
 */
@Configuration
public class TaskExecutorConfig {

    @Value("${webstore.task.poolSize:4}")
    private Integer poolSize;

    @Bean("threadPoolTaskExecutorData")
    public ThreadPoolTaskExecutor threadPoolTaskExecutorData() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(poolSize);
        executor.setMaxPoolSize(poolSize);
        executor.setThreadNamePrefix("webstore-data-");
        executor.initialize();
        return executor;
    }
}
