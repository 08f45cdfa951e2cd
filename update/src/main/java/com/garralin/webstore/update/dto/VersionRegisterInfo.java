/*
 * Mutable Lombok bean for one layer's version registration record; @Data generates accessors,
 * equals, hashCode and toString over all seven fields.
 */
package com.garralin.webstore.update.dto;

import lombok.Data;

import java.util.Date;

/**
 * 
 * @Description: 版本登记信息
 */
@Data
public class VersionRegisterInfo {

	/**
	 * 要素图层名称
	 */
	private String layerName;

	/**
	 * 登记时间
	 */
	private Date registerTime;

	/**
	 * 版本图层别名
	 */
	private String versionAliasName;

	/**
	 * 版本图层名称
	 */
	private String versionName;

	private String objectClassId;

	/**
	 * 版本号唯一id
	 */
	private Long versionKey;

	/**
	 * 图层描述
	 */
	private String description;
}
