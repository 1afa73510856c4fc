/*
 * Plugs a custom cluster strategy into Dubbo: join wraps each service directory in a
 * UserClusterInvoker, which picks one provider per call.
 */
package com.dev.framework.service.rpc.dubbo.cluster;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;

public class UserCluster implements Cluster {

	@Override
	public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
		return new UserClusterInvoker<T>(directory);
	}

}
