package com.dev.framework.service.rpc;

import com.dev.framework.core.annotation.Gateway;

@Gateway
public interface RpcProbeService {

	/**
	 * "user|text|probe.in" of the caller's session as the serving side sees it ("none|text" without
	 * one); sets probe.out = text on that session.
	 */
	String probe(String text);
}
