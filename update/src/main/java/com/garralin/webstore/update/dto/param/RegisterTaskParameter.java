/*
 * Pairs a dsKey with a list of VersionRegisterInfo records for a registration task.
 */
package com.garralin.webstore.update.dto.param;

import com.garralin.webstore.update.dto.VersionRegisterInfo;
import lombok.Data;

import java.util.List;

@Data
public class RegisterTaskParameter {

    private String dsKey;
    private List<VersionRegisterInfo> registerInfos;
}
