package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the platform's feature class details: its fields, the id of its feature dataset
 * (null at the top) and its spatial reference system.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FeatureClassDTO extends DatasetDTO {
    private List<FieldDTO> fields;
    private String parentId;
    private ISpatialReferenceSystem spatialRef;
}
