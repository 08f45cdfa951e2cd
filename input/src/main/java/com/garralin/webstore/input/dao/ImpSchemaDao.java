/*
 * MyBatis mapper for import schemas with single-row insert, update and delete by id. Its queries
 * return ImpSchemaDTO, which adds the schema's plugin to the stored columns, and selectTypes lists
 * the schema groups. The int results are affected row counts.
 */
package com.garralin.webstore.input.dao;

import com.garralin.webstore.input.dto.ImpSchemaDTO;
import com.garralin.webstore.input.entity.ImpSchema;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for tbimp_schema. The params column holds JSON through BlobToJSONObjectTypeHandler.
 */
public interface ImpSchemaDao {

    int insert(ImpSchema record);

    int updateByPrimaryKey(ImpSchema record);

    int deleteByPrimaryKey(Long id);

    ImpSchemaDTO selectByPrimaryKey(Long id);

    List<ImpSchemaDTO> selectByName(@Param("name") String name);

    /**
     * 按分组、类别和名称查询，withGeneral 时另加通用方案；各条件均可为空
     */
    List<ImpSchemaDTO> selectByFilter(@Param("type") String type, @Param("keyword") String keyword,
                                      @Param("category") String category, @Param("withGeneral") Boolean withGeneral);

    List<String> selectTypes();
}
