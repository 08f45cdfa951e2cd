package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

/**
 * Stand-in for the platform's geodatabase connection: its key and JDBC url (setting
 * adf.geodatabases.KEY).
 */
@Data
public class DatabaseDTO {
    private String key;
    private String url;
}
