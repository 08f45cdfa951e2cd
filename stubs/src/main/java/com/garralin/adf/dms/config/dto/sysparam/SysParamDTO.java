package com.garralin.adf.dms.config.dto.sysparam;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's system parameter: a key and its value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SysParamDTO {
    private String key;
    private String value;
}
