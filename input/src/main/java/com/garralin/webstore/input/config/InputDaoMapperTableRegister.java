/*
 * Registers each input-module DAO's fully qualified class name with the shared MyBatis interceptor
 * configuration, paired with the single table that DAO works on. Spring calls register once while
 * wiring the bean, so the mappings are in place as soon as the context is up.
 */
package com.garralin.webstore.input.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.webstore.input.dao.ImpPluginDao;
import com.garralin.webstore.input.dao.ImpSchemaDao;
import com.garralin.webstore.input.dao.ImpTaskDao;
import com.garralin.webstore.input.dao.ImpTaskDataDao;
import com.garralin.webstore.input.dao.ImpTaskLogDao;
import com.garralin.webstore.input.dao.ImpTaskUnitDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 入库mapper注册：将Dao与对应的表名手动注册
 */
@Component
public class InputDaoMapperTableRegister {

    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register() {
        // Each call maps one DAO class name to a one-element table array. A DAO with no line here
        // gets no mapping from this class.
        mybatisInterceptorConfig.addMapper(ImpPluginDao.class.getName(), new String[]{"tbimp_plugin"});
        mybatisInterceptorConfig.addMapper(ImpSchemaDao.class.getName(), new String[]{"tbimp_schema"});
        mybatisInterceptorConfig.addMapper(ImpTaskDao.class.getName(), new String[]{"tbimp_task"});
        mybatisInterceptorConfig.addMapper(ImpTaskUnitDao.class.getName(), new String[]{"tbimp_task_unit"});
        mybatisInterceptorConfig.addMapper(ImpTaskDataDao.class.getName(), new String[]{"tbimp_task_data"});
        mybatisInterceptorConfig.addMapper(ImpTaskLogDao.class.getName(), new String[]{"tbimp_task_log"});
    }
}
