package com.garralin.adf.dms.config.component;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's MyBatis interceptor setup. It has no interceptor: it only records
 * which tables each mapper uses, as the project registers them.
 */
@Component
public class MybatisInterceptorConfig {
    private final Map<String, List<String>> mapperTables = new ConcurrentHashMap<>();

    public void addMapper(String mapperClassName, String[] tableNames) {
        mapperTables.put(mapperClassName, List.of(tableNames));
    }
}
