/*
 * Carries an update task's package path, dsKey, dataset name and a string-to-string layerDict.
 */
package com.garralin.webstore.update.dto.param;

import lombok.Data;

import java.util.Map;

@Data
public class UpdateTaskParameter {

    private String packagePath;

    private Map<String, String> layerDict;

    private String dsKey;

    private String datasetName;
}
