/*
 * Holds the field names used for update type, update time and unique id. They start from built-in
 * defaults, which getUpdateField can overwrite from the DIC_UpdateFieldMap parameter group.
 * Because they are mutable statics, every reader sees the values from the last load.
 */
package com.garralin.webstore.datamodel.constant;

import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.util.List;

/**
 * 时空数据要素类对应的字段名称
 */
public class UpdateGWFieldNameConstant {
    //更新字段配置参数组
    public static final String KEY_LAYER = "DIC_UpdateFieldMap";

    //更新类型
    public static String FLD_NAME_GW_UpdateType = "gw_update_type";
    //更新时间
    public static String FLD_NAME_GW_UPDATETIME = "gw_update_time";
    //唯一标识
    public static String FLD_NAME_GW_GUID = "gw_guid";

    /**
     * Looked up once, when the class is first loaded, so the Spring context must already be
     * available at that point.
     */
    private static SysParamsService sysParamsService = SpringContextUtil.getBean(SysParamsService.class);
    /**
     * 获取更新配置的字段名称
     */
    public static void getUpdateField(){
        //更新字段配置参数组
        SysParamGroupDTO sysParamGroup = sysParamsService.getGroupDetail(KEY_LAYER);
        if (sysParamGroup != null && sysParamGroup.getParams() != null) {
            List<SysParamDTO> params = sysParamGroup.getParams();
            for (SysParamDTO item : params) {
                // Each param's value is the label and its key is the field name. A later matching
                // param overrides an earlier one, and labels with no match keep their defaults.
                if ("更新类型".equals(item.getValue())) {
                    FLD_NAME_GW_UpdateType = item.getKey();
                }
                if ("更新时间".equals(item.getValue())){
                    FLD_NAME_GW_UPDATETIME = item.getKey();
                }
                if ("要素唯一标识".equals(item.getValue())){
                    FLD_NAME_GW_GUID = item.getKey();
                }
            }
        }
    }
}
