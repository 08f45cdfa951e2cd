package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's sign-in service. There is no sign-in: the user is the one named in
 * the X-User-Name request header, else "admin"; the user id is the name and the role is empty.
 */
@Service
public class LoginUserService {
    public static final String USER_HEADER = "X-User-Name";
    public static final String DEFAULT_USER = "admin";

    public LoginUserInfo getUserInfo(HttpServletRequest request) {
        String userName = request == null ? null : request.getHeader(USER_HEADER);
        if (StringUtil.isEmptyOrWhiteSpace(userName)) {
            userName = DEFAULT_USER;
        }
        LoginUserInfo userInfo = new LoginUserInfo();
        userInfo.setUserId(userName.trim());
        userInfo.setUserName(userName.trim());
        userInfo.setRoleId("");
        return userInfo;
    }
}
