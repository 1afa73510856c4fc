package com.dev.framework.service.rpc;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Dubbo export and reference on 127.0.0.1 for the jobs; a null registry means none ("N/A", direct url).
 */
final class Dubbos {

	static final ApplicationConfig APP = new ApplicationConfig("rpc-jobs");

	static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket closes on return, so another process
		// could take the port before export binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static <T> ServiceConfig<T> export(Class<T> type, T ref, int port, RegistryConfig registry, String filter) {
		ServiceConfig<T> service = new ServiceConfig<T>();
		service.setApplication(APP);
		service.setRegistry(registry != null ? registry : new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
		protocol.setHost("127.0.0.1");
		service.setProtocol(protocol);
		service.setInterface(type);
		service.setRef(ref);
		service.setFilter(filter);
		service.setScope("remote");
		service.export();
		return service;
	}

	static <T> ReferenceConfig<T> refer(Class<T> type, String url, RegistryConfig registry, String filter) {
		ReferenceConfig<T> reference = new ReferenceConfig<T>();
		reference.setApplication(APP);
		reference.setInterface(type);
		if (url != null) {
			reference.setUrl(url);
		}
		reference.setRegistry(registry != null ? registry : new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		reference.setFilter(filter);
		reference.setScope("remote");
		// No provider check at creation, no retries and a 10-second timeout, so a failed call
		// fails once instead of repeating.
		reference.setCheck(false);
		reference.setRetries(0);
		reference.setTimeout(10000);
		return reference;
	}
}
