/*
 * Wraps a single caseId as the only parameter of a revoke task.
 */
package com.garralin.webstore.update.dto.param;

import lombok.Data;

@Data
public class RevokeTaskParameter {

    private Long caseId;
}
