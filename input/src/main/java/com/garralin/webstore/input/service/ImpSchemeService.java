package com.garralin.webstore.input.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpSchema;

import java.util.List;

public interface ImpSchemeService {

    /**
     * pageIndex is 0-based.
     */
    PageList<ImpSchemaDTO> listSchema(Integer pageIndex, Integer rows, String type, String keyword,
                                      Boolean withGeneral, Boolean withPlugin, String category);

    List<String> getTypeList();

    ImpSchemaDTO getSchemaDetail(Long id);

    /**
     * Inserts when the id is empty, else updates. Names are unique.
     */
    ImpSchemaDTO saveSchema(ImpSchema impSchema);

    void deleteSchema(Long id);
}
