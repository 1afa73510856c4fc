/*
 * Keeps uploaded files fully in memory, in a concurrent map keyed by name. An upload under an
 * existing name replaces the earlier content. download fails with code 1 for an unknown name, and
 * a failed read during upload gives code 2.
 */
package com.dev.framework.service.rpc;

import com.dev.framework.core.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

import org.apache.commons.io.IOUtils;

@Named("rpcFileService")
public class RpcFileServiceImpl implements RpcFileService {

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	@Override
	public String upload(String name, InputStream in) throws ServiceException {
		try {
			files.put(name, IOUtils.toByteArray(in));
		} catch (IOException e) {
			throw new ServiceException(2, e.getMessage(), e);
		}
		// For example, a name "f" with 18 bytes returns "f:18".
		return name + ":" + files.get(name).length;
	}

	@Override
	public InputStream download(String name) throws ServiceException {
		if (!files.containsKey(name)) {
			throw new ServiceException(1, "no file " + name);
		}
		return new ByteArrayInputStream(files.get(name));
	}

	@Override
	public String echo(String text) {
		return "echo:" + text;
	}
}
