/*
 * Declares operations on spatio-temporal datasets: creating one from a DTO, testing whether a
 * dataset id is one and whether it may be deleted, deleting it, and listing datasets and feature
 * classes. It also covers history versions and their layers, update records and their detail,
 * checking and deleting history versions, naming the update time field, and identify queries over
 * the data. Datasets are addressed by String ids, while update records and history versions are
 * addressed by Long ids.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.dto.spatialtemporal.SpatialTemporalDatasetCreateDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureClassDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.StHistoryVersionLayerDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.UpdateRecordFeatureDatasetDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StDataQueryResult;
import com.garralin.webstore.datamodel.dto.spatialtemporal.query.StQueryFilterDTO;

import java.util.Date;
import java.util.List;

public interface SpatialTemporalDatasetService {

    void createSpatialTemporalDataset(SpatialTemporalDatasetCreateDTO createDTO);

    Boolean isSpatialTemporalDataset(String datasetId);

    Boolean canDelete(String datasetId);

    void deleteStDataset(String datasetId);

    List<StFeatureDatasetDTO> getAllSpatialTemporalDataset(String dsKey);

    List<StFeatureClassDTO> getStFeatureClassList(String datasetIds);

    List<StHistoryVersionFeatureDatasetDTO> getStVersions();

    /**
     * A version is selected by dataset id together with the version's name, not by its numeric id
     * as in deleteHistoryVersion.
     */
    List<StHistoryVersionLayerDTO> getVersionLayers(String datasetId, String versionName);

    List<UpdateRecordFeatureDatasetDTO> getUpdateRecords();

    UpdateRecordDTO getUpdateRecordDetail(Long caseId);

    /**
     * Checks that the nonce layer nonceLayerName in dsKey has no history version named versionName
     * and none starting at versionTime; returns true or throws.
     */
    Boolean checkHistoryVersionValid(String dsKey, String nonceLayerName, Date versionTime, String versionName);

    void deleteHistoryVersion(Long id);

    String getUpdateTimeField();

    List<StDataQueryResult> identifyQuery(StQueryFilterDTO queryFilter);
}
