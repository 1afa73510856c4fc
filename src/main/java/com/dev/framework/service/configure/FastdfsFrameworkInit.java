package com.dev.framework.service.configure;

import com.dev.framework.core.configure.FrameworkInit;
import com.dev.framework.core.configure.SystemConfigProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.csource.fastdfs.ClientGlobal;

/**
 * Initialises the FastDFS client (tracker servers, timeouts, charset) from its settings file,
 * fdfs_client.conf on the classpath or the path in fastdfs.client.config. Loaded by name by
 * FrameworkServiceConfigure when the file service provider is fastdfs.
 */
public class FastdfsFrameworkInit implements FrameworkInit {

	private static Log logger = LogFactory.getLog(FastdfsFrameworkInit.class);

	@Override
	public void init() {
		// Falls back to fdfs_client.conf when fastdfs.client.config is not set.
		String confFile = SystemConfigProperties.getProperty("fastdfs.client.config", "fdfs_client.conf");
		try {
			// the file is looked up on the file system first, then on the classpath
			ClientGlobal.init(confFile);
			logger.info("fastdfs client initialised from " + confFile + ": " + ClientGlobal.configInfo());
		} catch (Exception e) {
			// Any load failure is rethrown unchecked, because init declares no checked exceptions.
			throw new RuntimeException("fastdfs client init failed: " + confFile, e);
		}
	}

	@Override
	public void destroy() {
		// The client keeps no pooled connections: each TrackerClient/StorageClient call opens and
		// closes its own sockets, so there is nothing to release.
		logger.info("fastdfs client destroyed");
	}

}
