package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's catalog node bound to a dataset.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppCatalogDataNodeDTO extends AppCatalogNodeDTO {
    private DatasetDTO dataset;
}
