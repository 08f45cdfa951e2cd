package com.garralin.adf.gis.geosrv;

/**
 * Stand-in for the platform's client of a GIS server.
 */
public interface IGeoServer {
}
