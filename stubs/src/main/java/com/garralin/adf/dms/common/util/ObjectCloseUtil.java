package com.garralin.adf.dms.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's quiet close: null is skipped and a failure to close is only logged.
 */
public class ObjectCloseUtil {
    private static final Logger log = LoggerFactory.getLogger(ObjectCloseUtil.class);

    public static void close(AutoCloseable obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.close();
        } catch (Exception e) {
            log.warn("close failed: {}", e.getMessage());
        }
    }
}
