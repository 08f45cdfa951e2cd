/*
 * Registers, once while the bean is being wired, which database table each DAO mapper interface
 * works on, and stores the pairs in the shared MybatisInterceptorConfig. Each entry is keyed by
 * the interface's fully qualified class name. The tables are given as an array, so a mapper could
 * name several, even though every entry here lists exactly one.
 */
package com.garralin.webstore.datamodel.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.webstore.datamodel.dao.CmExtractTemplateDao;
import com.garralin.webstore.datamodel.dao.CmIndexLayerDao;
import com.garralin.webstore.datamodel.dao.InputSpatialDataDao;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateStatConfigDao;
import com.garralin.webstore.datamodel.dao.UpdateStatResultDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModelDaoMapperTableRegister {

    /**
     * Must already be injected when register runs, otherwise the first addMapper call fails with a
     * null reference.
     */
    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    /**
     * 注册各Mapper对应的数据表
     */
    @Autowired
    public void register(){
        //提取模板表
        mybatisInterceptorConfig.addMapper(CmExtractTemplateDao.class.getName(),
                new String[]{"tbcm_extracttemplate"});

        mybatisInterceptorConfig.addMapper(CmIndexLayerDao.class.getName(),
                new String[]{"tbcm_indexlayer"});

        mybatisInterceptorConfig.addMapper(InputSpatialDataDao.class.getName(),
                new String[]{"tbinput_spatialdata"});

        mybatisInterceptorConfig.addMapper(LayerUpdateInfoDao.class.getName(),
                new String[]{"tbupdate_layerupdateinfo"});

        mybatisInterceptorConfig.addMapper(LayerVersionKeyInfoDao.class.getName(),
                new String[]{"tbupdate_layerversionkeyinfo"});

        mybatisInterceptorConfig.addMapper(UpdateCaseInfoDao.class.getName(),
                new String[]{"tbupdate_caseinfo"});

        mybatisInterceptorConfig.addMapper(UpdateStatConfigDao.class.getName(),
                new String[]{"tbupdate_statconfig"});

        mybatisInterceptorConfig.addMapper(UpdateStatResultDao.class.getName(),
                new String[]{"tbupdate_statresult"});

        // The table name here does not follow the DAO name: VersionHistoryInfoDao statements are
        // registered against tbupdate_layerversionlist.
        mybatisInterceptorConfig.addMapper(VersionHistoryInfoDao.class.getName(),
                new String[]{"tbupdate_layerversionlist"});
    }
}
