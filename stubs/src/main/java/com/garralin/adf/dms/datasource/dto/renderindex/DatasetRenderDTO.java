package com.garralin.adf.dms.datasource.dto.renderindex;

import lombok.Data;

/**
 * Stand-in for the platform's render binding of a dataset: the vector tile server and the service
 * that draw it.
 */
@Data
public class DatasetRenderDTO {
    private String datasetId;
    private String serverKey;
    private String serviceName;
}
