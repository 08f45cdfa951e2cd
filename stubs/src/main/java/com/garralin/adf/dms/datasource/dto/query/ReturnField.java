package com.garralin.adf.dms.datasource.dto.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's returned field: its name as created and its alias.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReturnField {
    private String name;
    private String alias;
}
