/*
 * Declares operations for stored update-statistic configurations, which can be listed, added,
 * updated and deleted by a String id, and for running an update statistic from a filter, exporting
 * its result and downloading it by id.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatFilterDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatResultTableDTO;
import com.garralin.webstore.datamodel.entity.UpdateStatConfig;

import java.util.List;

public interface SpatialTemporalStatService {

    List<UpdateStatConfig> list();

    /**
     * Takes the UpdateStatConfig entity itself, so callers fill in the stored fields directly.
     */
    String addConfig(UpdateStatConfig statConfig);

    void updateConfig(UpdateStatConfig statConfig);

    /**
     * The id is a String, the same type that addConfig returns.
     */
    void delete(String id);

    UpdateStatResultTableDTO updateStat(UpdateStatFilterDTO filterDTO);

    String exportStatResult(UpdateStatFilterDTO filterDTO);

    void downloadStatResult(String id);
}
