/*
 * Carries the settings of one export job to the generators: which entity properties become which
 * columns, how dictionary values are shown, and which template renders them. It can also carry
 * ready html to use instead of a template, and chart svgs whose png paths are filled in later.
 * Only type and svgFilePaths have setters here; the other fields are only read through this class.
 */
package com.dev.framework.service.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 导出参数: 报表标题、导出属性与列头、数据字典、模板名、导出类型、
 * 直接给出的html内容及图表svg(生成时转成png临时文件,路径记在svgFilePaths)
 */
public class ExportParamEntity implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable after compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 报表标题
	 */
	private String title;

	/**
	 * 导出的实体属性名, 与列头按位置对应
	 */
	private List<String> entityKey;

	/**
	 * 列头
	 */
	private List<String> headerKey;

	/**
	 * 数据字典: 属性名 -> (属性值 -> 显示文字)
	 */
	private Map<String, Map<?, String>> dicMap;

	/**
	 * 模板文件名(不含扩展名), 位于 export.resource.path 下
	 */
	private String ftlFile;

	/**
	 * 导出类型(小写), 由导出工厂设置
	 */
	private String type;

	/**
	 * 直接导出的html内容, 不为空时不再渲染模板
	 */
	private String htmlContent;

	/**
	 * 图表svg内容
	 */
	private List<String> svgs;

	/**
	 * svg转换后的png文件路径, 与svgs按位置对应
	 */
	private List<String> svgFilePaths;

	public String getTitle() {
		return title;
	}

	public List<String> getEntityKey() {
		return entityKey;
	}

	public List<String> getHeaderKey() {
		return headerKey;
	}

	public Map<String, Map<?, String>> getDicMap() {
		return dicMap;
	}

	public String getFtlFile() {
		return ftlFile;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public List<String> getSvgs() {
		return svgs;
	}

	public List<String> getSvgFilePaths() {
		return svgFilePaths;
	}

	public void setSvgFilePaths(List<String> svgFilePaths) {
		this.svgFilePaths = svgFilePaths;
	}
}
