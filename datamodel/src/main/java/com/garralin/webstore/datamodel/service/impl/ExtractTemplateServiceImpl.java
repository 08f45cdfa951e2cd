/*
 * Stores extract templates as rows through CmExtractTemplateDao and hands them to callers as DTOs.
 * Name and description are written by add and update, while the layer list is kept in the same row
 * as one JSON array string, written by updateLayers and parsed back by getDetail and
 * getTemplateDataPhaseArray. Names are kept unique by looking up rows with the same name before an
 * insert or a rename. A layer sent without field mappings gets a one-to-one mapping built from its
 * dataset's fields, fetched through DataSourceService.
 */
package com.garralin.webstore.datamodel.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.webstore.datamodel.dao.CmExtractTemplateDao;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateFieldDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateLayerDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateSimpleDTO;
import com.garralin.webstore.datamodel.entity.CmExtractTemplate;
import com.garralin.webstore.datamodel.service.ExtractTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ExtractTemplateServiceImpl implements ExtractTemplateService {

    private static final Logger log = LoggerFactory.getLogger(ExtractTemplateServiceImpl.class);

    @Resource
    private CmExtractTemplateDao extractTemplateDao;

    @Resource
    private DataSourceService dataSourceService;

    @Override
    public List<ExtractTemplateSimpleDTO> list(String keyword) {
        List<CmExtractTemplate> templates = extractTemplateDao.selectAll();
        if (templates.size() == 0) {
            return new ArrayList<>();
        }
        if (StringUtil.isNotEmpty(keyword)) {
            // Case-sensitive substring match: keyword "road" keeps "Main road" but not "Road map",
            // and rows with a null name never match.
            templates = ListUtil.findAll(templates, f -> f.getName() != null && f.getName().contains(keyword));
        }
        // Only id, name and description are copied, so the stored layer JSON is left out of the
        // list view.
        List<ExtractTemplateSimpleDTO> dtoList = new ArrayList<>();
        templates.forEach(item -> {
            ExtractTemplateSimpleDTO dto = new ExtractTemplateSimpleDTO();
            dto.setId(item.getId());
            dto.setName(item.getName());
            dto.setDesc(item.getDesc());
            dtoList.add(dto);
        });
        return dtoList;
    }

    @Override
    public String add(ExtractTemplateSimpleDTO createDTO) {
        // A null name fails with IllegalArgumentException before the duplicate lookup; an empty
        // name passes this check.
        Assert.notNull(createDTO.getName(), "请设置名称");
        if (this.existSameName(createDTO.getName())) {
            throw new RuntimeException("名称：" + createDTO.getName() + "重复");
        }
        CmExtractTemplate template = new CmExtractTemplate();
        // The id is a random UUID made here rather than by the database, so it is known before the
        // insert and returned as is.
        template.setId(UUID.randomUUID().toString());
        template.setName(createDTO.getName());
        template.setDesc(createDTO.getDesc());

        extractTemplateDao.insert(template);
        return template.getId();
    }

    @Override
    public void update(ExtractTemplateSimpleDTO editDTO) {
        CmExtractTemplate template = extractTemplateDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(template, "未查询到标识为" + editDTO.getId() + "的模板");

        Assert.notNull(editDTO.getName(), "请设置名称");
        // Keeping the current name skips the lookup, which would otherwise find this very row and
        // reject its own name as a duplicate.
        if (!editDTO.getName().equals(template.getName()) && this.existSameName(editDTO.getName())) {
            throw new RuntimeException("名称：" + editDTO.getName() + "重复");
        }
        // Only name and description are set; the layers loaded with the row are passed back
        // unchanged.
        template.setName(editDTO.getName());
        template.setDesc(editDTO.getDesc());

        extractTemplateDao.updateByPrimaryKey(template);
    }

    @Override
    public void updateLayers(ExtractTemplateDTO editDTO) {
        CmExtractTemplate template = extractTemplateDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(template, "未查询到标识为" + editDTO.getId() + "的模板");

        if (editDTO.getLayers() != null && editDTO.getLayers().size() > 0) {
            for (ExtractTemplateLayerDTO layerItem : editDTO.getLayers()) {
                // Mappings are filled in only where missing, so a layer that already has one keeps
                // it exactly as sent.
                if (layerItem.getFieldsMapping() == null || layerItem.getFieldsMapping().size() == 0) {
                    layerItem.setFieldsMapping(this.createDefaultTemplateField(layerItem.getDatasetId()));
                }
            }
            // The whole list replaces whatever was stored; nothing is merged with earlier layers.
            template.setLayers(JSONArray.toJSONString(editDTO.getLayers()));
        } else {
            // A null or empty list clears the layers to an empty string, which getDetail and
            // getTemplateDataPhaseArray both read as no layers.
            template.setLayers("");
        }
        // If building a default mapping throws, this write is never reached, so no layer of the
        // request is saved.
        extractTemplateDao.updateByPrimaryKey(template);
    }

    @Override
    public void delete(String id) {
        // Unlike update, there is no not-found check; the id goes straight to the DAO.
        extractTemplateDao.deleteByPrimaryKey(id);
    }

    @Override
    public ExtractTemplateDTO getDetail(String id) {
        CmExtractTemplate template = extractTemplateDao.selectByPrimaryKey(id);
        Assert.notNull(template, "未查询到标识为" + id + "的模板");

        ExtractTemplateDTO dto = new ExtractTemplateDTO();
        dto.setId(id);
        dto.setName(template.getName());
        dto.setDesc(template.getDesc());
        // Starts empty so callers always get a non-null layer list, even when the row holds no
        // layer JSON.
        dto.setLayers(new ArrayList<>());
        if (StringUtil.isNotEmpty(template.getLayers())) {
            List<ExtractTemplateLayerDTO> layers = JSONArray.parseArray(template.getLayers(), ExtractTemplateLayerDTO.class);
            dto.setLayers(layers);
        }
        return dto;
    }

    @Override
    public List<String> getTemplateDataPhaseArray(String id) {
        CmExtractTemplate template = extractTemplateDao.selectByPrimaryKey(id);
        Assert.notNull(template, "未查询到标识为" + id + "的模板");

        List<String> dataPhaseArray = new ArrayList<>();
        if (StringUtil.isNotEmpty(template.getLayers())) {
            List<ExtractTemplateLayerDTO> layers = JSONArray.parseArray(template.getLayers(), ExtractTemplateLayerDTO.class);
            for (ExtractTemplateLayerDTO layer : layers) {
                // Keeps first-seen order and drops repeats and empty phases: layers with phases A,
                // B, A and null give [A, B].
                if (StringUtil.isNotEmpty(layer.getDataPhase()) && !dataPhaseArray.contains(layer.getDataPhase()))
                    dataPhaseArray.add(layer.getDataPhase());
            }
        }
        return dataPhaseArray;
    }

    //region private

    private boolean existSameName(String name) {
        // Any row with this name counts, including the one being edited, which is why update calls
        // this only when the name changes.
        List<CmExtractTemplate> list = extractTemplateDao.selectByName(name);
        return list.size() > 0;
    }

    /**
     * Builds an identity mapping in the dataset's field order, each source field targeting a field
     * of the same name.
     */
    private List<ExtractTemplateFieldDTO> createDefaultTemplateField(String datasetId) {
        List<ExtractTemplateFieldDTO> list = new ArrayList<>();
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        // Only feature classes have fields to map; any other dataset type, and a null result since
        // instanceof is false for null, ends in the exception below.
        if (datasetDTO instanceof FeatureClassDTO) {
            List<FieldDTO> fields = ((FeatureClassDTO) datasetDTO).getFields();
            for (FieldDTO field : fields) {
                ExtractTemplateFieldDTO templateFieldDTO = new ExtractTemplateFieldDTO();
                templateFieldDTO.setSrcFieldName(field.getName());
                templateFieldDTO.setTargetFieldName(field.getName());
                list.add(templateFieldDTO);
            }
        } else {
            throw new RuntimeException("数据集的类型有误！");
        }
        return list;
    }

    //endregion
}
