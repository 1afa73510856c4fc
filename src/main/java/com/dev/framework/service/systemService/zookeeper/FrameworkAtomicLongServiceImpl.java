/*
 * Builds a ZooKeeper-backed counter for a key on the application's shared Curator client. Each
 * call creates a new wrapper, but calls with the same key work on one counter node.
 */
package com.dev.framework.service.systemService.zookeeper;

import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.service.systemService.FrameworkAtomicLong;
import com.dev.framework.service.systemService.FrameworkAtomicLongService;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class FrameworkAtomicLongServiceImpl implements FrameworkAtomicLongService {

	public FrameworkAtomicLong getFrameworkAtomicLong(String key) {

		CuratorFramework client = ApplicationUtils.getService(CuratorFramework.class);

		// Retries a failed attempt up to 3 times, starting with a 1000 ms sleep that grows
		// exponentially.
		ExponentialBackoffRetry retry = new ExponentialBackoffRetry(1000, 3);

		String realKey = key;
		// ZooKeeper paths are absolute, so "orders/seq" becomes "/orders/seq".
		if (!realKey.startsWith("/")) {
			realKey = "/" + key;
		}

		DistributedAtomicLong atomicLong = new DistributedAtomicLong(client, realKey, retry);

		return new FrameworkAtomicLongImpl(atomicLong);
	}

}
