package com.garralin.webstore.datamodel.dto.indexLayer;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 接图表数据创建DTO
 */
@Data
public class SysIndexLayerCreateDTO {
    
    /**
     * 数据集唯一标识
     */
    @ApiModelProperty("数据集标识")
    private String datasetId;
    
    /**
     * 比例尺
     */
    @ApiModelProperty("比例尺")
    private String scale;
    
    /**
     * 图幅号字段名
     */
    @ApiModelProperty("图幅号字段")
    private String mapNumberField;
    
}
