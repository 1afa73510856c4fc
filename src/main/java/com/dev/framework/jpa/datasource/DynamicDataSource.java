/*
 * Routes each connection request to the target data source keyed by the database type currently
 * held in DBContextHolder.
 */
package com.dev.framework.jpa.datasource;

import com.dev.framework.core.datasource.DBContextHolder;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

	protected Object determineCurrentLookupKey() {

		return DBContextHolder.getDBType();

	}

}
