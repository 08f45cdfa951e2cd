/*
 * Declares the extract template operations: keyword listing, creating and renaming, replacing a
 * template's stored layer list, deleting by id, reading full detail, and collecting the distinct
 * data phases of its layers.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateSimpleDTO;

import java.util.List;

public interface ExtractTemplateService {

    List<ExtractTemplateSimpleDTO> list(String keyword);

    String add(ExtractTemplateSimpleDTO createDTO);

    void update(ExtractTemplateSimpleDTO editDTO);

    void updateLayers(ExtractTemplateDTO editDTO);

    void delete(String id);

    ExtractTemplateDTO getDetail(String id);

    List<String> getTemplateDataPhaseArray(String id);
}
