package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

/**
 * Stand-in for the platform's spatial filter: a where clause plus a geometry and the relations a
 * feature must have with it (any of them).
 */
public interface ISpatialFilter extends IQueryFilter {

    IGeometry getGeometry();

    void setGeometry(IGeometry geometry);

    SpatialRelationType[] getSpatialRels();

    void setSpatialRels(SpatialRelationType[] spatialRels);
}
