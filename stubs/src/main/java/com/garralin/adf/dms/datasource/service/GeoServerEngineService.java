package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's GIS server clients. The one server known is the vector tile server
 * named by the setting adf.vtile-server (default vtile); it answers the same VTileServer for a data
 * source of that key or name, and null for any other.
 */
@Service
public class GeoServerEngineService {
    private final VTileServer vtileServer;

    public GeoServerEngineService(@Value("${adf.vtile-server:vtile}") String serverKey) {
        this.vtileServer = new VTileServer(serverKey);
    }

    public IGeoServer getGeoServer(DataSourceDTO serverSource) {
        if (serverSource != null && (vtileServer.getName().equals(serverSource.getKey())
                || vtileServer.getName().equals(serverSource.getName()))) {
            return vtileServer;
        }
        return null;
    }
}
