package com.garralin.webstore.datamodel.dto.indexLayer;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 接图表数据查询结果DTO
 */
@Data
public class SysIndexLayerQueryResultDTO {
    
    /**
     * 图幅号
     */
    @ApiModelProperty("图幅号")
    private String mapNumber;
    
    /**
     * 几何图形
     */
    @ApiModelProperty("几何图形")
    private String geometry;
    
}
