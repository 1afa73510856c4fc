/*
 * Supplies the endpoint URLs that HSDPInvoker searches when it creates a missing connection pool.
 */
package com.dev.framework.service.rpc.dubbo.protocol;

import java.util.List;

public interface HSDPConfig {
	List<String> getUrls();
}
