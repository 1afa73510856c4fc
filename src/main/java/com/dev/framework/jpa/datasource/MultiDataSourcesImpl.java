/*
 * Holds named data sources in a single map for the injected singleton; setDataSourceMap replaces
 * the whole map.
 */
package com.dev.framework.jpa.datasource;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.sql.DataSource;

@Named
@Singleton
public class MultiDataSourcesImpl implements MultiDataSources{

	private Map<Object,Object> dataSourceMap=new HashMap<Object,Object>();
	
	@Override
	public DataSource getDataSource(String datasourceName) {
		// Returns null for an unknown name; a stored value that is not a DataSource throws
		// ClassCastException.
		return (DataSource) dataSourceMap.get(datasourceName);
	}

	@Override
	public void setDataSourceMap(Map<Object, Object> dataSourceMap) {
		this.dataSourceMap=dataSourceMap;
	}

}
