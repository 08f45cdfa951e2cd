package com.garralin.webstore.api;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The start of the webstore service: scans the project's own packages and the platform's, and the
 * MyBatis DAOs of every part.
 */
@SpringBootApplication(scanBasePackages = {"com.garralin.webstore", "com.garralin.adf"})
@MapperScan("com.garralin.webstore.**.dao")
public class WebstoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebstoreApplication.class, args);
    }
}
