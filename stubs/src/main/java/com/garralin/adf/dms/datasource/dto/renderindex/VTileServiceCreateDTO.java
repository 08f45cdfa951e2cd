package com.garralin.adf.dms.datasource.dto.renderindex;

import lombok.Data;

/**
 * Stand-in for the platform's request to create a vector render index (tile service) of a dataset.
 */
@Data
public class VTileServiceCreateDTO {
    private String serviceName;
    private String datasetId;
    private Boolean createMapCache;
    private String styleJson;
    private String styleId;
}
