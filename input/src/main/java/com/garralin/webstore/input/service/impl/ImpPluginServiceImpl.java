/*
 * Lists import plugins by passing the optional group and keyword straight to the plugin DAO's
 * group query, with no checks or filtering of its own.
 */
package com.garralin.webstore.input.service.impl;

import com.garralin.webstore.input.dao.ImpPluginDao;
import com.garralin.webstore.input.entity.ImpPlugin;
import com.garralin.webstore.input.service.ImpPluginService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ImpPluginServiceImpl implements ImpPluginService {

    @Resource
    private ImpPluginDao impPluginDao;

    @Override
    public List<ImpPlugin> list(String group, String keyword) {
        return impPluginDao.selectByGroup(group, keyword);
    }
}
