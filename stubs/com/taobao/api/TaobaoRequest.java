/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api;

import java.util.Map;

/**
 * A TOP API call: its method name, its own parameters and the response type it answers with.
 */
public interface TaobaoRequest<T extends TaobaoResponse> {
	String getApiMethodName();

	/**
	 * The API's own parameters (name to value); empty or null values are not sent.
	 */
	Map<String, String> getTextParams();

	Class<T> getResponseClass();
}
