/*
 * Spring configuration that registers one Springfox Docket describing the application's REST
 * endpoints as an OpenAPI 3.0 document in the group named by groupName. The Docket takes its
 * title, description, version and terms link from apiInfo(), and is switched on or off by the
 * swagger.enabled property.
 */
package com.garralin.webstore.api.config;

import com.fasterxml.classmate.TypeResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@Import(BeanValidatorPluginsConfiguration.class)
public class SwaggerConfig2 {

    private static final String title = "websotre-server接口文档";
    private static final String version = "4.0.1";
    private static final String groupName = "webstore-server-4.0.1";
    private static final String basePackage = "com.garralin.webstore";
    private static final String webSite = "http://www.vendor.example/";
    private static final String description = "服务接口说明和在线测试";

    private final TypeResolver typeResolver;

    /**
     * Defaults to false when the property is absent, so the docket stays disabled unless
     * swagger.enabled is set to true.
     */
    @Value("${swagger.enabled:false}")
    private Boolean enabled;

    @Autowired
    public SwaggerConfig2(TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }

    @Bean
    public Docket createWebstoreRestApi() {
        // Only handlers in classes under basePackage are selected, and within those every path is
        // kept.
        return new Docket(DocumentationType.OAS_30)
                .enable(enabled)
                .apiInfo(apiInfo())
                .groupName(groupName)
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                .paths(PathSelectors.any())
                .build();
    }

    /**
     * Builds the document header metadata from the constants above, using webSite as the
     * terms-of-service URL.
     */
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(title)
                .description(description)
                .termsOfServiceUrl(webSite)
                .version(version)
                .build();
    }

}
