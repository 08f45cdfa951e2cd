package com.garralin.adf.dms.catalog.dto.app;

import lombok.Data;

/**
 * Stand-in for the platform's application catalog node: its id and name.
 */
@Data
public class AppCatalogNodeDTO {
    private String id;
    private String name;
}
