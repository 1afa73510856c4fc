/*
 * Reports the session the serving side sees. Without a current session it returns "none|text".
 * Otherwise it stores text as probe.out and returns "userId|text|probe.in", which ends in "null"
 * when probe.in is unset.
 */
package com.dev.framework.service.rpc;

import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;

import javax.inject.Named;

@Named("rpcProbeService")
public class RpcProbeServiceImpl implements RpcProbeService {

	@Override
	public String probe(String text) {
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		if (session == null) {
			return "none|" + text;
		}
		session.setAttribute("probe.out", text);
		return session.getUserId() + "|" + text + "|" + session.getAttribute("probe.in");
	}
}
