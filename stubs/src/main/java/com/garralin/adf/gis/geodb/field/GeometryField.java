package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;

/**
 * Stand-in for the platform's shape field definition: a field of type Shape with its geometry
 * type, spatial reference system and coordinate dimensionality.
 */
public class GeometryField extends Field {
    private GeometryType geometryType;
    private ISpatialReferenceSystem spatialReferenceSystem;
    private CoordinateType coordinateType = CoordinateType.XY;

    public GeometryField(String name, String aliasName, GeometryType geometryType,
            ISpatialReferenceSystem spatialReferenceSystem) {
        super(name, aliasName, FieldType.Shape);
        this.geometryType = geometryType;
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    public void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    public void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public GeometryField clone() {
        return (GeometryField) super.clone();
    }
}
