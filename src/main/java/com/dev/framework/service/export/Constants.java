package com.dev.framework.service.export;

/**
 * 导出数据变量
 */
public class Constants {

	/**
	 * 数据显示列表变量
	 */
	public static final String EXPORT_DATA_KEY = "data";
	/**
	 * 图片、模板路径
	 */
	public static final String EXPORT_RESOURCE = "reourcePath";
	
	/**
	 * 模板路径配置
	 */
	public static final String EXPORT_RESOURCE_PATH_CONF = "export.resource.path";
	
	/**
	 * pdf 字体路径
	 */
	public static final String EXPORT_FONT_PATH_CONF = "export.fonts.path";
	/**
	 * pdf 水印配置
	 */
	public static final String EXPORT_PDF_MARK = "export.pdf.mark";
	/**
	 * pdf文本水印
	 */
	public static final String EXPORT_MARK_TEXT = "export.mark.text";
	/**
	 * pdf 图片水印
	 */
	public static final String EXPORT_MARK_IMAGE = "export.mark.image";
	/**
	 * pdf 水印字体大小
	 */
	public static final String EXPORT_FONT_SIZE = "export.mark.size";
	
}
