/*
 * A Dubbo router that passes every invoker list through unchanged. It orders itself against other
 * routers by an integer priority read from its own URL.
 */
package com.dev.framework.service.rpc.dubbo.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;

import java.util.List;

/*定义路由UserRoute.java
 *
 *
 * 不做任何筛选，原样返回所有调用者；优先级取自URL参数priority
 */
public class UserRoute implements Router {

    private final int priority;
	
	private final URL  url;
	public UserRoute(URL url){
		this.url = url;
		// A URL with no priority parameter gives priority 0.
		this.priority = url.getParameter("priority", 0);
	}
	public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url,
			Invocation invocation) throws RpcException {
		
		
		return invokers;
	}
	public URL getUrl() {
		return url;
	}
	
	@Override
    public int compareTo(Router o) {
        // A null router, or a router of any other class, makes this one compare greater by
        // returning 1.
        if(o == null || o.getClass() != UserRoute.class) {
            return 1;
        }
        UserRoute c = (UserRoute)o;
        // A higher priority compares greater: priorities 5 against 3 give 1, 3 against 5 give -1,
        // and equal priorities give 0.
        return this.priority > c.priority ? 1 : (this.priority == c.priority ? 0 : -1);
    }
}
