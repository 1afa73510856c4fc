/*
 * Declares a by-name lookup of data sources, backed by a replaceable map.
 */
package com.dev.framework.jpa.datasource;

import java.util.Map;

import javax.sql.DataSource;

public interface MultiDataSources {
	public DataSource getDataSource(String datasourceName);
	public void setDataSourceMap(Map<Object,Object> dataSourceMap);
}
