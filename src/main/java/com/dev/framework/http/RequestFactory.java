/*
 * Each call builds a new Service or Permission around the given context; nothing is cached or
 * shared between calls.
 */
package com.dev.framework.http;

import com.dev.framework.http.bean.Context;
import com.dev.framework.http.permission.Permission;
import com.dev.framework.http.service.Service;

/**
 * 请求工厂，提供管理无意义的独立请求
 * 
 */
public class RequestFactory {
	
	public static Service getServiceRequest(Context context){
		return new Service(context);
	}
	
	public static Permission getPermissionRequest(Context context){
		return new Permission(context);
	}
}
