/*
 * Publishes this service's OpenAPI 3 documentation through Springfox as one Docket bean, labelled
 * with the fixed title, version, group name, description and terms URL below. The docket is
 * switched on only by the swagger.enabled setting. The imported bean-validation plugin
 * configuration lets Springfox read constraint annotations on request models.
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
// SwaggerConfig2 (4.0.1) declares the same bean; importing it registers it first, so this current
// version's definition overrides it.
@Import({BeanValidatorPluginsConfiguration.class, SwaggerConfig2.class}) // 验证依赖
public class WebstoreSwaggerConfig {

    private static final String title = "websotre-server接口文档";
    private static final String version = "5.1.0";
    private static final String groupName = "webstore-server-5.1.0";
    private static final String basePackage = "com.garralin.webstore.api";
    private static final String webSite = "http://www.company.example/";
    private static final String description = "服务接口说明和在线测试";

    // When swagger.enabled is not set, the default false still builds the docket but disables it,
    // so this group serves no documentation.
    @Value("${swagger.enabled:false}")
    private Boolean enabled;

    private final TypeResolver typeResolver;

    @Autowired
    public WebstoreSwaggerConfig(TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }
    /**
     * 创建该API的文档配置（基本信息会展现在文档页面中）
     * */
    @Bean
    public Docket createWebstoreRestApi() {

        // Only handlers in classes under basePackage, subpackages included, are documented, and
        // PathSelectors.any() adds no path restriction. The groupName keeps this docket separate
        // from other dockets in the context.
        return new Docket(DocumentationType.OAS_30).enable(enabled)
                .apiInfo(apiInfo())
                .groupName(groupName)
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                .paths(PathSelectors.any())
                .build();
    }

    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(title)
                .description(description)
                .termsOfServiceUrl(webSite)
                .version(version)
                .build();
    }
}
