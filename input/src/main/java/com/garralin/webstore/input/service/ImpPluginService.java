/*
 * Declares the lookup of import plugins by an optional group and name keyword.
 */
package com.garralin.webstore.input.service;

import com.garralin.webstore.input.entity.ImpPlugin;

import java.util.List;

public interface ImpPluginService {

    /**
     * 按分组和名称获取入库插件，两者均可为空
     */
    List<ImpPlugin> list(String group, String keyword);
}
