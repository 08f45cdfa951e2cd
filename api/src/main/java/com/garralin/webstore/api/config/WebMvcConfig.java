/*
 * Registers the dataset interceptor with Spring MVC so that it runs only for requests whose path
 * is one segment below /datasource/geodb/dataset/.
 */
package com.garralin.webstore.api.config;

import com.garralin.webstore.api.interceptor.DataSourceInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {


    @Resource
    private DataSourceInterceptor dataSourceInterceptor ;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        List<String> pathPatterns =new ArrayList<String>();
        // The single star matches exactly one path segment, so /datasource/geodb/dataset/abc is
        // intercepted but /datasource/geodb/dataset/abc/x is not.
        pathPatterns.add("/datasource/geodb/dataset/*") ;
        registry.addInterceptor(dataSourceInterceptor).addPathPatterns(pathPatterns);
    }

}
