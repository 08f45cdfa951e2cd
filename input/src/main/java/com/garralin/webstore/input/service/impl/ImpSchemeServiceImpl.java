/*
 * Manages import schemes over two DAOs: it pages and filters schemes, lists their types, and
 * loads, saves or deletes one scheme. Reads attach the plugin each scheme points to, either by one
 * primary-key lookup or, in the listing, by matching ids against a single query of all plugins.
 * Saving checks the name, the plugin and name uniqueness before any write, then returns the
 * reloaded detail.
 */
package com.garralin.webstore.input.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.input.dao.ImpPluginDao;
import com.garralin.webstore.input.dao.ImpSchemaDao;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpPlugin;
import com.garralin.webstore.input.entity.ImpSchema;
import com.garralin.webstore.input.service.ImpSchemeService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ImpSchemeServiceImpl implements ImpSchemeService {

    @Resource
    private ImpSchemaDao impSchemaDao;
    @Resource
    private ImpPluginDao impPluginDao;

    @Override
    public PageList<ImpSchemaDTO> listSchema(Integer pageIndex, Integer rows, String type, String keyword,
                                             Boolean withGeneral, Boolean withPlugin, String category) {
        // pageIndex is zero-based and PageHelper is one-based.
        PageHelper.startPage(pageIndex + 1, rows);
        List<ImpSchemaDTO> schemas = impSchemaDao.selectByFilter(type, keyword, category, withGeneral);
        // PageInfo must wrap the list returned by the query right after startPage, because that
        // list carries the total count of all matches while holding only one page.
        PageInfo<ImpSchemaDTO> pageInfo = new PageInfo<>(schemas);
        if (Boolean.TRUE.equals(withPlugin)) {
            // This query runs after selectByFilter has used up startPage, so it loads every plugin
            // unpaged; Collectors.toMap throws on duplicate plugin ids, and a scheme whose plugin
            // id matches none gets a null plugin.
            Map<Long, ImpPlugin> plugins = impPluginDao.selectByGroup(null, null).stream()
                    .collect(Collectors.toMap(ImpPlugin::getId, Function.identity()));
            schemas.forEach(s -> s.setPlugin(plugins.get(s.getPluginId())));
        }
        return new PageList<>(schemas, pageInfo.getTotal());
    }

    @Override
    public List<String> getTypeList() {
        return impSchemaDao.selectTypes();
    }

    @Override
    public ImpSchemaDTO getSchemaDetail(Long id) {
        ImpSchemaDTO schema = impSchemaDao.selectByPrimaryKey(id);
        Assert.notNull(schema, "入库方案不存在");
        schema.setPlugin(impPluginDao.selectByPrimaryKey(schema.getPluginId()));
        return schema;
    }

    @Override
    public ImpSchemaDTO saveSchema(ImpSchema impSchema) {
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(impSchema.getName()), "方案名称不能为空");
        // A null plugin id is turned into null without a query, so it fails the same assert as an
        // id with no plugin.
        Assert.notNull(impSchema.getPluginId() == null ? null : impPluginDao.selectByPrimaryKey(impSchema.getPluginId()),
                "入库插件不存在");
        // Any scheme already holding the name must be this same record; e.g. saving id 5 as "A"
        // passes when only id 5 holds "A", but a new scheme with a null id fails if any scheme
        // holds "A".
        for (ImpSchemaDTO same : impSchemaDao.selectByName(impSchema.getName())) {
            if (!same.getId().equals(impSchema.getId())) {
                throw new RuntimeException("方案名称已存在");
            }
        }
        if (impSchema.getId() == null) {
            impSchemaDao.insert(impSchema);
        } else {
            // An update needs an existing record; since the name check runs first, an unknown id
            // with a free name fails here.
            Assert.notNull(impSchemaDao.selectByPrimaryKey(impSchema.getId()), "入库方案不存在");
            impSchemaDao.updateByPrimaryKey(impSchema);
        }
        return getSchemaDetail(impSchema.getId());
    }

    @Override
    public void deleteSchema(Long id) {
        // Deletes by id with no existence check, so an unknown id does nothing visible here.
        impSchemaDao.deleteByPrimaryKey(id);
    }
}
