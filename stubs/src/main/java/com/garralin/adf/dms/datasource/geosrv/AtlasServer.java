package com.garralin.adf.dms.datasource.geosrv;

import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;

/**
 * Stand-in for the platform's atlas server, which serves through a vector tile server.
 */
public class AtlasServer implements IGeoServer {
    private final VTileServer vtileServer;

    public AtlasServer(VTileServer vtileServer) {
        this.vtileServer = vtileServer;
    }

    public VTileServer getVTileServer() {
        return vtileServer;
    }
}
