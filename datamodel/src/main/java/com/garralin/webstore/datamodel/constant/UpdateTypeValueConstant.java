/*
 * Holds, for each of the five update kinds, the code string that marks that kind in data; each
 * defaults to the Chinese label itself. getUpdateTypeValue rebuilds all five from the
 * DIC_UpdateType parameter group, where a param's value is the kind's label and its key is the
 * code.
 */
package com.garralin.webstore.datamodel.constant;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.util.List;

public class UpdateTypeValueConstant {
    //更新类型
    public static final String KEY_TYPE_VALUE = "DIC_UpdateType";

    //新增
    public static String FLD_NAME_ADD = "增加";
    //删除
    public static String FLD_NAME_DELETE = "删除";
    //图形修改
    public static String FLD_NAME_GRAPHMODIFY = "图形修改";
    //属性修改
    public static String FLD_NAME_PROPMODIFY = "属性修改";
    //图属修改
    public static String FLD_NAME_ALLMODIFY = "图属修改";

    /**
     * Fetched once at class load rather than on each call, so the first use of this class must
     * come after Spring start-up.
     */
    private static SysParamsService sysParamsService = SpringContextUtil.getBean(SysParamsService.class);
    /**
     * 获取更新类型配置
     */
    public static void getUpdateTypeValue(){
        //更新类型配置参数组
        SysParamGroupDTO sysParamGroup = sysParamsService.getGroupDetail(KEY_TYPE_VALUE);
        if (sysParamGroup != null && sysParamGroup.getParams() != null) {
            List<SysParamDTO> params = sysParamGroup.getParams();
            // Once the group exists, all five are cleared first. A kind with no matching param
            // therefore ends up empty instead of keeping its default, and an empty params list
            // clears all five.
            FLD_NAME_ADD = "";
            FLD_NAME_DELETE = "";
            FLD_NAME_GRAPHMODIFY = "";
            FLD_NAME_PROPMODIFY = "";
            FLD_NAME_ALLMODIFY = "";
            for (SysParamDTO item : params) {
                if ("增加".equals(item.getValue())) {
                    // Several codes for one kind are joined with ";": params (1, 增加) then (A, 增加)
                    // give FLD_NAME_ADD = "1;A".
                    FLD_NAME_ADD = StringUtil.isEmptyOrWhiteSpace(FLD_NAME_ADD) ? item.getKey(): FLD_NAME_ADD + ";" + item.getKey();
                }
                if ("删除".equals(item.getValue())) {
                    FLD_NAME_DELETE = StringUtil.isEmptyOrWhiteSpace(FLD_NAME_DELETE) ? item.getKey(): FLD_NAME_DELETE + ";" + item.getKey();
                }
                if ("图形修改".equals(item.getValue())) {
                    FLD_NAME_GRAPHMODIFY = StringUtil.isEmptyOrWhiteSpace(FLD_NAME_GRAPHMODIFY) ? item.getKey(): FLD_NAME_GRAPHMODIFY + ";"+ item.getKey();
                }
                if ("属性修改".equals(item.getValue())) {
                    FLD_NAME_PROPMODIFY = StringUtil.isEmptyOrWhiteSpace(FLD_NAME_PROPMODIFY) ? item.getKey(): FLD_NAME_PROPMODIFY + ";"+ item.getKey();
                }
                if ("图属修改".equals(item.getValue())) {
                    FLD_NAME_ALLMODIFY = StringUtil.isEmptyOrWhiteSpace(FLD_NAME_ALLMODIFY) ? item.getKey(): FLD_NAME_ALLMODIFY + ";"+ item.getKey();
                }
            }
        }

    }
}
