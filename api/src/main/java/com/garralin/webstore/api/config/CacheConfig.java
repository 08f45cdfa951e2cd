/*
 * Registers a Spring cache manager bean named caffeineCacheManager. When caching is enabled, it
 * holds two bounded in-memory Caffeine caches, importTaskCache and exportTaskCache. Otherwise it
 * is a no-op manager, so cached methods simply run each time.
 */
package com.garralin.webstore.api.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 缓存配置
 *
 * 给缓存取一下别名，使用 @Cacheable 注解时通过 cacheNames 引用这里定义的缓存名
 * （importTaskCache、exportTaskCache）
 */
@EnableCaching
@Configuration
public class CacheConfig {

    /**
     * Defaults to true when project.cacheEnabled is absent, so caching stays on unless it is set
     * to false.
     */
    @Value("${project.cacheEnabled:true}")
    Boolean cacheEnabled;

    @Bean("caffeineCacheManager")
    public CacheManager cacheManager() {
        if (this.cacheEnabled) {
            SimpleCacheManager cacheManager = new SimpleCacheManager();
            // Each cache is pre-sized for 100 entries and starts evicting once it holds more than
            // 1000, which bounds memory use per cache.
            List<CaffeineCache> caches = new ArrayList<CaffeineCache>();

            //这里缓存一下 导入  的任务
            caches.add(new CaffeineCache("importTaskCache",
                Caffeine.newBuilder()
                    .initialCapacity(100)
                    .maximumSize(1000)
                    .build()));
            //将缓存list设置到cacheManager
            cacheManager.setCaches(caches);

            //这里缓存一下 导出 的任务
            caches.add(new CaffeineCache("exportTaskCache",
                Caffeine.newBuilder()
                    .initialCapacity(100)
                    .maximumSize(1000)
                    .build()));
            //将缓存list设置到cacheManager
            cacheManager.setCaches(caches);

            // Spring initializes the returned manager from its cache list after creating the bean,
            // so both cache names can then be looked up.
            return cacheManager;
        } else{
            // Caches from this manager store nothing, so any @Cacheable method runs on every call.
            return new NoOpCacheManager();
        }
    }
}
