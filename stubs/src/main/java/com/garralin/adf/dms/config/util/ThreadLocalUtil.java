package com.garralin.adf.dms.config.util;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

/**
 * Stand-in for the platform's holder of the current user of a thread.
 */
public class ThreadLocalUtil {
    private static final ThreadLocal<LoginUserInfo> CURRENT_USER = new ThreadLocal<>();

    public static LoginUserInfo getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void addCurrentUser(LoginUserInfo user) {
        CURRENT_USER.set(user);
    }

    public static void removeUser() {
        CURRENT_USER.remove();
    }
}
