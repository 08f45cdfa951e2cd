package com.garralin.webstore.datamodel.dto.indexLayer;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 接图表数据编辑DTO
 */
@Data
public class SysIndexLayerEditDTO {

    /**
     * 接图表唯一标识
     */
    @ApiModelProperty(value = "接图表唯一标识", required = true)
    private Long id;

    /**
     * 比例尺
     */
    @ApiModelProperty("比例尺")
    private String scale;

}
