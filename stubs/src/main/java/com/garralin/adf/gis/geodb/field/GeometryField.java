package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;

/**
 * Stand-in for the platform's shape field definition: a field of type Shape with its spatial
 * reference system and coordinate dimensionality.
 */
public class GeometryField extends Field {
    private ISpatialReferenceSystem spatialReferenceSystem;
    private CoordinateType coordinateType = CoordinateType.XY;

    public GeometryField(String name, String aliasName, ISpatialReferenceSystem spatialReferenceSystem) {
        super(name, aliasName, FieldType.Shape);
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    public void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public GeometryField clone() {
        return (GeometryField) super.clone();
    }
}
