/*
 * Schema row plus its plugin object, as ImpSchemaDao queries return it. equals and hashCode also
 * compare the inherited schema fields.
 */
package com.garralin.webstore.input.dto;

import com.garralin.webstore.input.entity.ImpPlugin;
import com.garralin.webstore.input.entity.ImpSchema;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 入库方案（含插件）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ImpSchemaDTO extends ImpSchema {

    @ApiModelProperty("入库插件")
    private ImpPlugin plugin;
}
