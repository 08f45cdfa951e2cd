package com.garralin.adf.dms.common.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's upload root: the folder uploaded packages are found in, from the
 * setting adf.upload-path (default ./data/upload), kept absolute and normalised.
 */
@Component
public class UploadPathConfig {
    private static volatile Path uploadPath = Paths.get("./data/upload").toAbsolutePath().normalize();

    @Value("${adf.upload-path:./data/upload}")
    public void setUploadPath(String path) {
        uploadPath = Paths.get(path).toAbsolutePath().normalize();
    }

    /**
     * The path resolved under the upload root, as built (not normalised); "" or null is the root.
     */
    public static Path getFullPath(String relativePath) {
        return relativePath == null ? uploadPath : uploadPath.resolve(relativePath);
    }
}
