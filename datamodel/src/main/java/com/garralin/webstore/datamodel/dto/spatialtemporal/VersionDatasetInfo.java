/*
 * Holds two dataset names, Now and Work, through Lombok accessors, without Swagger annotations.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import lombok.Data;

@Data
public class VersionDatasetInfo {
    private String datasetNameNow;

    private String datasetNameWork;
}
