package com.dev.framework.core.shiro;

import org.junit.BeforeClass;
import org.junit.Test;

/** session.remote=jwt: the second context rebuilds the session from the token alone. */
public class JwtSessionJobTest extends SharedJob {

	@BeforeClass
	public static void startBoth() throws Exception {
		start("session.remote", "jwt");
	}

	@Test
	public void session() throws Exception {
		// true: the child is asked with the token, not the session id.
		sessionIsShared(true);
	}
}
