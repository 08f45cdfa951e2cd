package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * Stand-in for the platform's mapping of a source name to a target name.
 */
@Data
public class NameMapping {
    private String srcName;
    private String targetName;
}
