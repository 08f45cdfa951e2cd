/*
 * Describes one update record for API responses: who created it and who is responsible, when it
 * happened, whether it can still be undone, and the layers it touched.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 更新记录
 */
@Data
public class UpdateRecordDTO {
    @ApiModelProperty(value = "更新记录标识")
    private Long caseId;

    /**
     * A boxed Boolean, so it may be null as well as true or false; unboxing it unchecked can
     * throw.
     */
    @ApiModelProperty(value = "是否可撤销")
    private Boolean canCancel;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String description;

    @ApiModelProperty(value = "创建人")
    private String createPerson;

    @ApiModelProperty(value = "负责人")
    private String resPerson;

    @ApiModelProperty(value = "更新时间")
    private Date time;

    @ApiModelProperty(value = "更新图层")
    private List<UpdateRecordLayerDTO> layers;
}
