/*
 * A Dubbo router factory that builds a new UserRoute for each URL it is given.
 */
package com.dev.framework.service.rpc.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

public class UserRouterFactory implements RouterFactory {

	@Override
	public Router getRouter(URL url) {
		return new UserRoute(url);
	}

}
