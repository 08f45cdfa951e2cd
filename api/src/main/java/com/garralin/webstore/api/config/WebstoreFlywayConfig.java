/*
 * Runs Flyway migrations for the webstore database once during Spring context startup. Scripts are
 * read from webstore/db/sql, and applied versions are recorded in the t_webstore_history table.
 * The data source is the DataSource bean found by type unless a bean name is configured. A
 * property can switch the whole step off.
 */
package com.garralin.webstore.api.config;

import com.garralin.adf.dms.common.util.StringUtil;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class WebstoreFlywayConfig {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final String BASE_SQL_LOCATION = "webstore/db/sql";
	private final String ENCODING = "UTF-8";
	/**
	 * With baselineOnMigrate, a non-empty schema that has no history table is baselined at this
	 * version, so only scripts with higher versions run on it.
	 */
	private final String baselineVersion = "20230710";

	@Value("${flyway.webstore.enabled:true}")
	private Boolean enabled;
	@Value("${flyway.webstore.defaultSchema:public}")
	private String defaultSchema;
	/**
	 * Defaults to null, which makes migrate look up the DataSource bean by type rather than by
	 * name.
	 */
	@Value("${flyway.webstore.datasource:#{null}}")
	private String datasourceName;

	@Autowired
	public void migrate(ApplicationContext applicationContext) {
		try {
			// 创建Flyway实例, 并设置基本信息:数据库连接,schema,脚本路径等
			if (enabled) {
				DataSource dataSource;
				if (StringUtil.isEmptyOrWhiteSpace(datasourceName)) {
					dataSource =  applicationContext.getBean(DataSource.class);
				} else {
					dataSource =  applicationContext.getBean(datasourceName, DataSource.class);
				}

				Flyway flyway = Flyway.configure().dataSource(dataSource).locations(BASE_SQL_LOCATION)
						.encoding(ENCODING).placeholderReplacement(false)  // 设置占位符不替换
						.cleanDisabled(true)   //禁用flyway的clean功能，避免数据库被清空
						.validateOnMigrate(true)
						.baselineOnMigrate(true)
						.baselineVersion(baselineVersion)
						.defaultSchema(defaultSchema)
						.table("t_webstore_history")
						.load();
				flyway.migrate();
			}
		} catch (Exception e) {
			log.error("webstore业务库更新失败",e);
		}
	}

}
