package com.dev.framework.service.export;

import com.dev.framework.core.annotation.Gateway;

import java.util.List;

/**
 * A small business service whose list the export tests export.
 */
@Gateway
public interface ExportDemoService {

	/**
	 * Returns count rows. The export tests pass count as the JSON argument array "[n]".
	 */
	public List<ExportDemoRow> list(int count);
}
