package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's system parameters, read from the settings
 * adf.sys-params.&lt;group&gt;.&lt;key&gt;: &lt;value&gt;. Group and key keep their case as written.
 */
@Service
public class SysParamsService {
    private static final String PREFIX = "adf.sys-params.";

    private final ConfigurableEnvironment environment;

    public SysParamsService(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * The parameters of the group in the order they are set, or null for a group that is not set.
     */
    public SysParamGroupDTO getGroupDetail(String groupKey) {
        String prefix = PREFIX + groupKey + ".";
        Map<String, String> values = new LinkedHashMap<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    if (name.startsWith(prefix) && name.length() > prefix.length()) {
                        values.putIfAbsent(name.substring(prefix.length()), environment.getProperty(name));
                    }
                }
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        List<SysParamDTO> params = new ArrayList<>();
        values.forEach((key, value) -> params.add(new SysParamDTO(key, value)));
        SysParamGroupDTO group = new SysParamGroupDTO();
        group.setParams(params);
        return group;
    }
}
