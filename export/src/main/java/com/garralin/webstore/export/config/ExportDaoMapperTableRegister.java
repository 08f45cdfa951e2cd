/*
 * Registers each export DAO with the shared MyBatis interceptor config, keyed by class name and
 * mapped to every table its statements touch, so the interceptor knows which tables each mapper
 * uses.
 */
package com.garralin.webstore.export.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据提取mapper注册：将Dao与对应的表名手动注册
 */
@Component
public class ExportDaoMapperTableRegister {

    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register() {
        mybatisInterceptorConfig.addMapper(ExportTaskDao.class.getName(), new String[]{"tbexport_task"});
        mybatisInterceptorConfig.addMapper(ExportTaskUnitDao.class.getName(), new String[]{"tbexport_taskunit"});
        // The results query joins the unit table for the unit name.
        mybatisInterceptorConfig.addMapper(ExportTaskDataDao.class.getName(), new String[]{"tbexport_taskdata", "tbexport_taskunit"});
        mybatisInterceptorConfig.addMapper(ExportTaskLogDao.class.getName(), new String[]{"tbexport_tasklog"});
    }
}
