/*
 * Pairs a spatio-temporal dataset's name and ID with its list of update records, for API output
 * through Lombok-generated accessors.
 */
package com.garralin.webstore.datamodel.dto.spatialtemporal;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class UpdateRecordFeatureDatasetDTO {
    @ApiModelProperty(value = "时空数据集名称")
    private String name;

    @ApiModelProperty(value = "时空数据集ID")
    private String datasetId;

    @ApiModelProperty(value = "更新记录")
    private List<UpdateRecordDTO> updateRecords;
}
