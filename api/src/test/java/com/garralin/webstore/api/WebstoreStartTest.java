/*
 * Starts the Spring application under the test profile and drives it through MockMvc with two sets
 * of properties. With the defaults it checks the version endpoint, that the API docs answer 404
 * and that the two task caches exist. With swagger.enabled=true and project.cacheEnabled=false it
 * checks that the docs are served and that caching does nothing. Because the property sets differ,
 * each nested class gets a context of its own.
 */
package com.garralin.webstore.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.hutool.core.date.DateUtil;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The start of the program: the version endpoint, the documentation switch and the caches.
 */
class WebstoreStartTest {

    @Nested
    @SpringBootTest
    @AutoConfigureMockMvc
    @ActiveProfiles("test")
    class DefaultSettings {
        @Autowired
        MockMvc mockMvc;
        /**
         * Injected by type, so it is whatever CacheManager bean the context holds; the field name
         * only matters if several exist.
         */
        @Autowired
        CacheManager caffeineCacheManager;

        @Test
        void versionAnswersTheBuiltVersionAndBuildTimePlusEightHours() throws Exception {
            Properties env = new Properties();
            // If env.properties is absent from the test classpath, the stream is null and load
            // throws, so the build must generate it first.
            try (InputStream in = getClass().getResourceAsStream("/webstore/env.properties")) {
                env.load(in);
            }
            // The endpoint is expected to report buildTime shifted by eight hours, so a value
            // ending 20:30:00 must come back as 04:30:00, rolled over to the next day.
            String expected = DateUtil.offsetHour(DateUtil.parseDateTime(env.getProperty("buildTime")), 8)
                    .toString("yyyy-MM-dd HH:mm:ss");
            mockMvc.perform(get("/webstoreVersion"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.version").value("5.1.0"))
                    .andExpect(jsonPath("$.buildTime").value(expected));
        }

        @Test
        void noDocumentationUnlessEnabled() throws Exception {
            // With swagger left at its default, the group that DocumentationOnCachesOff sees
            // served must not exist.
            mockMvc.perform(get("/v3/api-docs").param("group", "webstore-server-5.1.0"))
                    .andExpect(status().isNotFound());
        }

        @Test
        void importAndExportTaskCachesAreBuilt() {
            // containsExactlyInAnyOrder fails on any extra or missing name, so adding a cache
            // means updating this list.
            assertThat(caffeineCacheManager.getCacheNames()).containsExactlyInAnyOrder("importTaskCache", "exportTaskCache");
        }
    }

    /**
     * Other settings start another context, which runs in a JVM of its own (tag own-jvm, see the pom).
     */
    @Nested
    @Tag("own-jvm")
    @SpringBootTest(properties = {"swagger.enabled=true", "project.cacheEnabled=false"})
    @AutoConfigureMockMvc
    @ActiveProfiles("test")
    class DocumentationOnCachesOff {
        @Autowired
        MockMvc mockMvc;
        @Autowired
        CacheManager caffeineCacheManager;

        @Test
        void currentDocketServesTheControllers() throws Exception {
            // Checks the group by its versioned name, the version in its info block, and that the
            // version endpoint is among its paths.
            mockMvc.perform(get("/v3/api-docs").param("group", "webstore-server-5.1.0"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.info.version").value("5.1.0"))
                    .andExpect(jsonPath("$.paths['/webstoreVersion']").exists());
        }

        @Test
        void cachesOffMeansNoCaching() {
            // NoOpCacheManager hands out a cache for any name and stores nothing.
            assertThat(caffeineCacheManager).isInstanceOf(NoOpCacheManager.class);
        }
    }
}
