/*
 * Abstract base that gives each remote request an HttpRequest from HttpRequestFactory when the
 * object is built; the context argument is accepted but not used here.
 */
package com.dev.framework.http.core;

import com.dev.framework.http.bean.Context;
import com.dev.framework.http.io.HttpRequest;
import com.dev.framework.http.io.HttpRequestFactory;

/**
 * 
 * SessionRequest
 * <p>
 * session manager
 */
abstract class SessionRequest<T> implements RemoteRequest<T> {
	protected HttpRequest request = HttpRequestFactory.getDefaultHttpRequest();
	
	public SessionRequest(Context context) {
	}
}
