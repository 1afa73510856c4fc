/*
 * Base for DAOs that keeps the Context passed in, for subclasses to read and write.
 */
package com.dev.framework.http.dao;

import com.dev.framework.http.bean.Context;

public class CffexBasePreferenceDao {

	protected Context context = null;
	
	public CffexBasePreferenceDao(Context context){
		this.context = context;
	}
}
