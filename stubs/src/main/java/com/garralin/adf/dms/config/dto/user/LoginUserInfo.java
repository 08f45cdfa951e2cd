package com.garralin.adf.dms.config.dto.user;

import lombok.Data;

/**
 * Stand-in for the platform's signed-in user.
 */
@Data
public class LoginUserInfo {
    private String userId;
    private String userName;
    private String roleId;
}
