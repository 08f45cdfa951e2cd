package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * Stand-in for the platform's result of a feature copy: success when no feature failed, the
 * counts, and the message of the failures.
 */
@Data
public class TransferResult {
    private boolean success;
    private String errorMessage;
    private int totalCount;
    private int successCount;
    private int failCount;
}
