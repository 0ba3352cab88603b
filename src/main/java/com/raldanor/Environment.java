package com.raldanor;

import java.io.File;

public class Environment {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/system/bin/.ext/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    /** @return true if an su binary is found on one of the usual paths */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
