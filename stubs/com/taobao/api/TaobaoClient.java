/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api;

/**
 * Client of the TOP API.
 */
public interface TaobaoClient {
	/**
	 * Sends the request and returns its parsed answer (an error answer is returned too; see
	 * TaobaoResponse.isSuccess).
	 *
	 * @throws ApiException when the call cannot be made or the answer is not JSON
	 */
	<T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException;
}
