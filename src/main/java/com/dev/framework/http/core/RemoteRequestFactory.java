/*
 * Each call returns a new SyncRemoteRequest for the given context, so every request has its own
 * parameters and session flag.
 */
package com.dev.framework.http.core;

import com.dev.framework.http.bean.Context;

/**
 * 
 * RemoteRequestFactory
 * <p>
 * 远程请求工厂
 */
public class RemoteRequestFactory {
	
	public static<T> RemoteRequest<T> syncRequest(Context context){
		return new SyncRemoteRequest<T>(context);
	}
}
