/*
 * Export formats the factory accepts, matched by upper-cased name.
 */
package com.dev.framework.service.export;

/**
 * 导出类型
 */
public enum ExportEnum {

	EXCEL,

	WORD,

	PDF,
	
	EXCEL_F,
	
	EXCEL_JXLS
}
