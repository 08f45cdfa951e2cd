/*
 * Declares the index layer operations: keyword listing, lookup by id or by scale, creation from a
 * dataset, editing, deletion, querying map sheets in the layer's dataset, and reading an uploaded
 * text file.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerCreateDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerEditDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.datamodel.entity.CmIndexLayer;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface IndexLayerService {

    List<CmIndexLayer> list(String keyword);

    CmIndexLayer getSysIndexLayer(Long id);

    List<CmIndexLayer> getSysIndexLayerByScale(String scale);

    Long addSysIndexLayer(SysIndexLayerCreateDTO createDTO);

    void updateSysIndexLayer(SysIndexLayerEditDTO editDTO);

    void delete(Long id);

    /**
     * The query DTO carries map numbers, a geometry or both, and each result item pairs a map
     * number with its geometry.
     */
    List<SysIndexLayerQueryResultDTO> queryIndexLayer(SysIndexLayerQueryDTO queryDTO);

    /**
     * Returns the file text with every line ending in CRLF. On a read error it throws a
     * RuntimeException.
     */
    String readTxtFile(MultipartFile file);
}
