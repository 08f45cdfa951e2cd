package com.garralin.webstore.api;

import com.garralin.webstore.api.config.SwaggerConfig2;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.FilterType;

/**
 * The start of the webstore service: scans the project's own packages and the platform's, and the
 * MyBatis DAOs of every module. The scan keeps Spring Boot's own filters and leaves out SwaggerConfig2,
 * which comes in only through WebstoreSwaggerConfig's import, whatever the order the classes are found in.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.garralin.webstore", "com.garralin.adf"}, excludeFilters = {
        @Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
        @Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class),
        @Filter(type = FilterType.ASSIGNABLE_TYPE, classes = SwaggerConfig2.class)})
@MapperScan("com.garralin.webstore.**.dao")
public class WebstoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebstoreApplication.class, args);
    }
}
