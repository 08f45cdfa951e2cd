/*
 * Registers each update DAO's fully qualified interface name with the shared
 * MybatisInterceptorConfig, paired with the table name that DAO works on.
 */
package com.garralin.webstore.update.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.dao.UpdateTaskLogDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 更新mapper注册：将Dao与对应的表名手动注册
 */
@Component
public class UpdateDaoMapperTableRegister {

    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register() {
        // UpdateTaskDao -> table:tbupdate_task
        mybatisInterceptorConfig.addMapper(UpdateTaskDao.class.getName(), new String[]{"tbupdate_task"});
        // UpdateTaskLogDao -> table:tbupdate_tasklog
        mybatisInterceptorConfig.addMapper(UpdateTaskLogDao.class.getName(), new String[]{"tbupdate_tasklog"});
    }
}
