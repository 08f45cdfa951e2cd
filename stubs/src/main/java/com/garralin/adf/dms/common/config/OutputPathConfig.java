package com.garralin.adf.dms.common.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's output root: the folder export and download files are written to,
 * from the setting adf.output-path (default ./data/output), kept absolute and normalised.
 */
@Component
public class OutputPathConfig {
    private static volatile Path outputPath = Paths.get("./data/output").toAbsolutePath().normalize();

    @Value("${adf.output-path:./data/output}")
    public void setOutputPath(String path) {
        outputPath = Paths.get(path).toAbsolutePath().normalize();
    }

    public static Path getOutputPath() {
        return outputPath;
    }
}
