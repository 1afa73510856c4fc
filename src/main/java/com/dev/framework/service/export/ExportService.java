package com.dev.framework.service.export;

import com.dev.framework.core.annotation.DisabledLog;

import java.io.InputStream;
import java.util.List;

/**
 * Builds the exported file from the parameters and data list and returns it as a stream.
 */
public interface ExportService {

	/**
	 * 导出接口
	 * @param paramEntity 参数
	 * @param data 数据
	 * @return 导出文件流
	 * @throws Exception 
	 */
	@DisabledLog
	public InputStream export(ExportParamEntity paramEntity, List<?> data)
			throws Exception;

}
