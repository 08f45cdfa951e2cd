package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's render index service. It renders nothing: it records each render
 * index it is asked to create as a binding of the dataset to the vector tile server named in the
 * settings (adf.vtile-server), and answers that binding.
 */
@Service
public class RenderIndexService {
    private static final Logger log = LoggerFactory.getLogger(RenderIndexService.class);

    @Value("${adf.vtile-server:vtile}")
    private String serverKey;

    private final Map<String, DatasetRenderDTO> renders = new ConcurrentHashMap<>();

    public DatasetRenderDTO createVectorRenderIndex(VTileServiceCreateDTO createDTO) {
        DatasetRenderDTO render = new DatasetRenderDTO();
        render.setDatasetId(createDTO.getDatasetId());
        render.setServerKey(serverKey);
        render.setServiceName(createDTO.getServiceName());
        renders.put(createDTO.getDatasetId(), render);
        log.info("render index {} of {} on {}", createDTO.getServiceName(), createDTO.getDatasetId(), serverKey);
        return render;
    }

    public DatasetRenderDTO getDatasetRender(String datasetId) {
        return datasetId == null ? null : renders.get(datasetId);
    }
}
