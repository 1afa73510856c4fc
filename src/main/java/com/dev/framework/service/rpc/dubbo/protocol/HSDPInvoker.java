/*
 * Carries a Dubbo call over an HTTP-based service layer. doInvoke resolves the interface and
 * method, takes a pooled Context chosen by the first String argument, a configured URL or the URL
 * address, and sends a plain, upload or download request. The request helpers retry once, after
 * logging in again on the same context, when the remote side reports a lost login or an invalid
 * session. Response error codes become ServiceException or RpcException.
 */
package com.dev.framework.service.rpc.dubbo.protocol;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.util.ServiceUtils;
import com.dev.framework.http.RequestFactory;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseData;
import com.dev.framework.http.core.RemoteRequestException;
import com.dev.framework.http.core.RequestErrorCode;
import com.dev.framework.http.service.Service;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class HSDPInvoker<T> extends AbstractInvoker<T> {

	/**
	 * Off by default; when on, a String first argument is tried as a pool key before the URL
	 * address.
	 */
	private boolean extUrlEnabled = false;
	/**
	 * Only consulted when extUrlEnabled is on; hsdpConfig must then be set, as it is dereferenced
	 * directly.
	 */
	private boolean hsdpConfigEnabled = false;
	private HSDPConfig hsdpConfig;

	public HSDPInvoker(Class<T> type, URL url) throws RemotingException {
		super(type, url);
	}

	@Override
	protected Result doInvoke(Invocation invocation) throws Throwable {
		URL url = getUrl();

		String inter = url.getServiceInterface();
		String[] strs = inter.split("\\.");

		// The interface must load by name and pass ServiceUtils.hasGatewayAnnotation, or the call
		// is rejected before any pool is touched.
		Class<?> clazz = Class.forName(inter);
		if (!ServiceUtils.hasGatewayAnnotation(clazz)) {
			throw new RpcException("非法的服务调用!" + inter);
		}
		// Lookup is by method name and argument count only, not by parameter types.
		Method method = ServiceUtils.getInvokeMethodWithoutSessionAttrWithClass(clazz,
				invocation.getMethodName(), invocation.getArguments().length);
		// The remote service name is the interface's simple name with a lowercase first letter,
		// e.g. a.b.UserService gives userService.
		String serviceName = StringUtils.uncapitalize(strs[strs.length - 1]);
		GenericObjectPool<Context> pool = null;
		if(isExtUrlEnabled() && invocation.getArguments() != null && invocation.getArguments().length > 0 && invocation.getArguments()[0] instanceof String){
			String firstParam = (String)invocation.getArguments()[0];
			pool = HSDPProtocol.getConnectionPool(firstParam);
			if(isHsdpConfigEnabled()){
				// A pool is built from config only when none exists and the argument looks like a
				// host or a host:port.
				if(pool == null && isAddress(firstParam)){
					List<String> urlList = hsdpConfig.getUrls();
					if(urlList != null && urlList.size() > 0){
						HSDPProtocol.delDestroyPool(urlList);
						for(String strUrl : urlList){
							// Substring match: the first configured URL containing the argument
							// wins, and the loop stops there.
							if(strUrl.indexOf(firstParam) != -1){
								HSDPProtocol.addPool(strUrl, true, hsdpConfig);
								break;
							}
						}
						pool = HSDPProtocol.getConnectionPool(firstParam);
					}
				}
			}
		}
		if(pool == null){
			pool = HSDPProtocol.getConnectionPool(url.getAddress());
		}
		// The context must go back to this same pool; the finally block does that on every exit,
		// including the download path and thrown errors.
		Context context = pool.borrowObject();
		ResponseData<?> result = null;
		try {
			// Upload is tested before download, so a method that takes an InputStream last and
			// also returns one takes the upload path.
			if (isFileUploadServiceCall(method)) {
				result = callFileUploadService(invocation, url, method, serviceName, context, pool);
			} else if (isFileDownloadServiceCall(method)) {
				// A download returns the stream directly; a remote error other than a lost login
				// throws.
				InputStream in = callFileDownloadService(invocation, url, method, serviceName, context, pool);
				RpcResult r = new RpcResult();
				r.setValue(in);
				return r;
			} else {
				result = callService(invocation, url, method, serviceName, context, pool);
			}
			int errorCode = result.getErrorCode();
			// Codes below 100, negatives included, are business errors: e.g. code 5 becomes a
			// ServiceException, thrown as is if the method declares it and otherwise wrapped in
			// RpcException.
			if (errorCode != 0 && errorCode < 100) {
				for (Class<?> clazzE : method.getExceptionTypes()) {
					if (clazzE == ServiceException.class) {
						throw new ServiceException(errorCode, result.getErrorMsg());
					}
				}
				throw new RpcException(new ServiceException(errorCode, result.getErrorMsg()));
			}
			// Any other nonzero code, e.g. 500, becomes a plain RpcException carrying the code and
			// message.
			if (errorCode != 0) {
				throw new RpcException("远程调用异常：" + result.getErrorCode() + " " + result.getErrorMsg());
			}
			RpcResult r = new RpcResult();
			r.setValue(result.getData());
			return r;
		} finally {
			pool.returnObject(context);
		}
	}
	
	private boolean isAddress(String address){
		boolean flag = false;
		if(address.matches("[a-zA-Z0-9\\.]+:[\\d]{2,5}")){
			flag = true;
		}
		if(address.matches("[a-zA-Z0-9\\.]+")){	//不带端口的主机地址
			flag = true;
		}
		return flag;
	}

	private ResponseData<?> callService(Invocation invocation, URL url, Method method, String serviceName, Context context, GenericObjectPool<Context> pool)
			throws RemoteRequestException, UnsupportedEncodingException {
		ResponseData<?> result = null;

		// The same Service instance, built over the same context, is reused for the retry after
		// relogin.
		Service service = RequestFactory.getServiceRequest(context);

		List<Object> funcParams = Arrays.asList(invocation.getArguments());
		
		try {
			// The generic return type is passed here, while upload and download pass the raw
			// return type.
			result = service.request(serviceName, invocation.getMethodName(), funcParams, method.getGenericReturnType());
		} catch (RemoteRequestException e) {
			// Only a lost login or an invalid session gets one retry; if the retry throws, that
			// exception propagates with no further attempt.
			if (e.getErrorCode() == RequestErrorCode.ERROR_CODE_NOT_LOGON || e.getErrorCode() == RequestErrorCode.ERROR_CODE_SESSION_INVALID) {
				relogin(context, pool);
				result = service.request(serviceName, invocation.getMethodName(), funcParams, method.getGenericReturnType());
			} else {
				throw e;
			}
		}
		logger.debug(result.getErrorCode() + "--" + result.getErrorMsg() + "--" + result.getData());

		return result;
	}

	private ResponseData<?> callFileUploadService(Invocation invocation, URL url, Method method, String serviceName, Context context, GenericObjectPool<Context> pool)
			throws RemoteRequestException, UnsupportedEncodingException {
		ResponseData<?> result = null;

		Service service = RequestFactory.getServiceRequest(context);

		List<Object> funcParams = Arrays.asList(invocation.getArguments());
		try {
			result = service.fileUploadRequest(serviceName, invocation.getMethodName(), funcParams, method.getReturnType());
		} catch (RemoteRequestException e) {
			if (e.getErrorCode() == RequestErrorCode.ERROR_CODE_NOT_LOGON || e.getErrorCode() == RequestErrorCode.ERROR_CODE_SESSION_INVALID) {
				relogin(context, pool);
				result = service.fileUploadRequest(serviceName, invocation.getMethodName(), funcParams, method.getReturnType());
			} else {
				throw e;
			}
		}
		logger.debug(result.getErrorCode() + "--" + result.getErrorMsg() + "--" + result.getData());

		return result;
	}

	private InputStream callFileDownloadService(Invocation invocation, URL url, Method method, String serviceName, Context context, GenericObjectPool<Context> pool)
			throws RemoteRequestException, UnsupportedEncodingException {

		Service service = RequestFactory.getServiceRequest(context);
		List<Object> funcParams = Arrays.asList(invocation.getArguments());
		try {
			return service.fileDownloadRequest(serviceName, invocation.getMethodName(), funcParams, method.getReturnType());
		} catch (RemoteRequestException e) {
			// As in the other calls, other error codes propagate.
			if (e.getErrorCode() == RequestErrorCode.ERROR_CODE_NOT_LOGON || e.getErrorCode() == RequestErrorCode.ERROR_CODE_SESSION_INVALID) {
				relogin(context, pool);
				return service.fileDownloadRequest(serviceName, invocation.getMethodName(), funcParams, method.getReturnType());
			} else {
				throw e;
			}
		}
	}

	private void relogin(Context context, GenericObjectPool<Context> pool) {
		// Requires a pool created with HSDPProtocol.ConnectionFactory; any other factory makes
		// this cast throw ClassCastException.
		HSDPProtocol.ConnectionFactory connectionFactory = (HSDPProtocol.ConnectionFactory) pool.getFactory();
		connectionFactory.login(context);
	}

	/**
	 * 判断服务调用的方法中是否有文件上传形式的服务调用
	 */
	private boolean isFileUploadServiceCall(Method method) {
		Class<?>[] clazz = method.getParameterTypes();
		if (clazz == null || clazz.length == 0) {
			return false;
		}
		// Only the last parameter is checked, e.g. upload(String name, InputStream in) qualifies
		// but upload(InputStream in, String name) does not.
		if (InputStream.class.isAssignableFrom(clazz[clazz.length - 1])) {
			return true;
		}
		return false;
	}

	/**
	 * 判断服务调用的方法中是否有文件下载形式的服务调用
	 */
	private boolean isFileDownloadServiceCall(Method method) {
		if (InputStream.class.isAssignableFrom(method.getReturnType())) {
			return true;
		}
		return false;
	}

	public boolean isExtUrlEnabled() {
		return extUrlEnabled;
	}

	public void setExtUrlEnabled(boolean extUrlEnabled) {
		this.extUrlEnabled = extUrlEnabled;
	}

	public boolean isHsdpConfigEnabled() {
		return hsdpConfigEnabled;
	}

	public void setHsdpConfigEnabled(boolean hsdpConfigEnabled) {
		this.hsdpConfigEnabled = hsdpConfigEnabled;
	}

	public HSDPConfig getHsdpConfig() {
		return hsdpConfig;
	}

	public void setHsdpConfig(HSDPConfig hsdpConfig) {
		this.hsdpConfig = hsdpConfig;
	}

}
