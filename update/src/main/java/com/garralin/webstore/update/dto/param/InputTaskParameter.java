/*
 * Carries an input task's settings: source path, overwrite flag, target database key and feature
 * dataset, and a time phase.
 */
package com.garralin.webstore.update.dto.param;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class InputTaskParameter {

    private String path;

    private boolean overwrite;
    
    private String targetDatabaseKey;

    private String targetFeatureDatasetName;

    private Date timePhase;

    /**
     * Each entry has its own time phase besides the task-level one.
     */
    private List<LayerRelationship> inputDatas;
}
