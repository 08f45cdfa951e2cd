/*
 * Builds Spring cache keys that are specific to the logged-in user. Each key is the current user's
 * id and role id, then the called method's name, then its arguments serialized as a JSON array in
 * parentheses. The user part is resolved on every call from the current HTTP request through
 * LoginUserService. If that lookup fails, the literal "admin" is used instead.
 */
package com.garralin.webstore.datamodel.config;

import com.alibaba.fastjson2.JSON;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.lang.reflect.Method;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component("customUserKeyGenerator")
public class CustomUserKeyGenerator implements KeyGenerator {

    private static final Logger log = LoggerFactory.getLogger(CustomUserKeyGenerator.class);

    @Autowired
    public CustomUserKeyGenerator() {
    }


    @Resource
    private LoginUserService loginUserService;

    @Override
    public Object generate(Object target, Method method,
                           Object... params) {
        // Fallback prefix, kept when no request is bound to the thread, the service throws, or it
        // returns no user.
        String user= "admin";
        try {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = servletRequestAttributes.getRequest();
            LoginUserInfo userInfo = loginUserService.getUserInfo(request);
            if(userInfo != null){
                // A null role id becomes empty so the key holds no "null" text; user "u1" with
                // role "r2" gives the prefix "u1r2".
                String roleId = userInfo.getRoleId()== null? "":userInfo.getRoleId();
                user= userInfo.getUserId()+roleId;
            }
        } catch (Exception e) {
            log.error("获取用户信息失败:"+e.getMessage());
        }
        // Varargs arrive as one array and are serialized whole: user "u1r2" calling list("a", 1)
        // yields u1r2list(["a",1]).
        return user +method.getName()+"("+ JSON.toJSONString(params)+")";
    }
}
