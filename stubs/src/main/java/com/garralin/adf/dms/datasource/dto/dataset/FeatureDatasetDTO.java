package com.garralin.adf.dms.datasource.dto.dataset;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's feature dataset details with its feature classes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FeatureDatasetDTO extends DatasetDTO {
    private List<DatasetDTO> subsets;
}
