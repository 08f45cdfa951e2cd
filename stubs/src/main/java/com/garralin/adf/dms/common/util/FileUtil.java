package com.garralin.adf.dms.common.util;

/**
 * Stand-in for the platform's file-name helpers; both '/' and '\' separate path parts.
 */
public class FileUtil {

    /**
     * The last part of the path without its extension: "a/b/F01.gdb" gives "F01".
     */
    public static String getFileNameWithoutExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(lastSeparator(path) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The extension of the last part, with its leading dot: "F01.gdb" gives ".gdb"; "" when none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(lastSeparator(path) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The path without its last part: "a/F01.gdb/roads" gives "a/F01.gdb"; "" when there is no folder.
     */
    public static String getDirectoryName(String path) {
        if (path == null) {
            return null;
        }
        int index = lastSeparator(path);
        return index < 0 ? "" : path.substring(0, index);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}
