package com.dev.framework.http.core;

/**
 * HTTP methods a remote request can use.
 */
public enum HttpMethod {
	/**
	 * GET puts params in the query string; only POST and PUT carry a body.
	 */
	GET, POST, DELETE, PUT
}
