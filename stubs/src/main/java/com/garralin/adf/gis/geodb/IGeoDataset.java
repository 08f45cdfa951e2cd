package com.garralin.adf.gis.geodb;

/**
 * Stand-in for the platform's dataset of a workspace.
 */
public interface IGeoDataset {

    /** The name without the default schema. */
    String getName();
}
