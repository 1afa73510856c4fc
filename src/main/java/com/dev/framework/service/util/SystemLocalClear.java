/*
 * Clears the calling thread's session state, first from the current-session store and then from
 * the JWT session map.
 */
package com.dev.framework.service.util;

import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.shiro.JwtSessionDao;

public class SystemLocalClear {

	public static void clearThreadLocalSession() {
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		JwtSessionDao.delThreadLocalSessionMap();
	}
}
