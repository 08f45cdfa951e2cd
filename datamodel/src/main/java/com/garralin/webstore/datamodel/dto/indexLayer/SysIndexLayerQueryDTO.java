package com.garralin.webstore.datamodel.dto.indexLayer;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 接图表数据查询DTO
 */
@Data
public class SysIndexLayerQueryDTO {
    
    /**
     * 接图表唯一标识
     */
    @ApiModelProperty(value = "接图表唯一标识", required = true)
    private Long id;
    
    /**
     * 查询图幅号，多个用逗号隔开
     */
    @ApiModelProperty("图幅号（多个用逗号隔开）")
    private String mapNumbers;
    
    /**
     * 几何过滤条件
     */
    @ApiModelProperty("几何过滤条件")
    private String geometry;
    
}
