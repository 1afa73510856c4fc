/*
 * @FileGateway service whose methods take or return InputStreams. The scanner test turns it into a
 * Dubbo reference, and the HSDP tests upload and download through it.
 */
package com.dev.framework.service.rpc;

import com.dev.framework.core.annotation.FileGateway;
import com.dev.framework.core.exception.ServiceException;

import java.io.InputStream;

@FileGateway
public interface RpcFileService {

	/** Keeps the file under name; returns "name:size". */
	String upload(String name, InputStream in) throws ServiceException;

	InputStream download(String name) throws ServiceException;

	String echo(String text);
}
