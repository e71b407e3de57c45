/*
 * Thin static wrappers over java.io.File for checking and creating a directory path.
 */
package drarefen.util;

import java.io.File;

/**
 * File helpers used by LogUtil.
 */
public class FileUtil {
    private FileUtil() {
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }
}
