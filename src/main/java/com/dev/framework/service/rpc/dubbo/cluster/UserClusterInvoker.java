/*
 * Picks a single provider for each Dubbo call and does not use the supplied LoadBalance. doInvoke
 * first asks UserClusterUtils for a preferred address. If that gives none, it makes a second
 * lookup over the candidates' addresses, then matches the address against the invokers. When
 * nothing matches, the first candidate is used.
 */
package com.dev.framework.service.rpc.dubbo.cluster;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;
import com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker;
import com.dev.framework.service.util.UserClusterUtils;

import java.util.ArrayList;
import java.util.List;

public class UserClusterInvoker<T> extends AbstractClusterInvoker<T> {

	public UserClusterInvoker(Directory<T> directory) {
		super(directory);
	}

	@Override
	public Result doInvoke(Invocation invocation,
			List<Invoker<T>> invokers, LoadBalance loadbalance) throws RpcException {
		Invoker<T> invoker = null;
		String serviceAddress = UserClusterUtils.getServiceAddressBySession();
		// Null and empty are both treated as no preferred address, so the second lookup runs.
		if(serviceAddress == null || "".equals(serviceAddress)){
			List<String> urlList = new ArrayList<String>();
			for(Invoker<T> tmp : invokers){
				urlList.add(tmp.getUrl().getAddress());
			}
			serviceAddress = UserClusterUtils.getServiceAddressByUsedLeast(urlList);
		}
		if(serviceAddress != null && !"".equals(serviceAddress)){
			invoker = getInvokerByServiceAddress(invokers, serviceAddress);
		}
		// Covers a lookup that returned nothing, or an address that no current invoker has.
		if(invoker == null){
			invoker = invokers.get(0);
		}
		return invoker.invoke(invocation);
	}

	private Invoker<T> getInvokerByServiceAddress(List<Invoker<T>> invokers, String serviceAddress){
		if(serviceAddress == null){
			return null;
		}
		Invoker<T> result = null;
		for(Invoker<T> invoker : invokers){
			// If several invokers share an address, the last one in the list is kept.
			if(serviceAddress.equals(invoker.getUrl().getAddress())){
				result = invoker;
			}
		}
		return result;
	}
}
