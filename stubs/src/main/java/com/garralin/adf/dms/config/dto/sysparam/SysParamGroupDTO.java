package com.garralin.adf.dms.config.dto.sysparam;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform's group of system parameters.
 */
@Data
public class SysParamGroupDTO {
    private List<SysParamDTO> params;
}
