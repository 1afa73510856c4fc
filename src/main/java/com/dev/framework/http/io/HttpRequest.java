package com.dev.framework.http.io;

import com.dev.framework.http.core.HttpMethod;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * One HTTP exchange: configure url, method, params and headers, call connect, then read the body
 * once as text, as a stream or into a file.
 */
public interface HttpRequest {

	/**
	 * 网络是否已经连接
	 * @return
	 */
	public boolean isConnect();
	
	/**
	 * 获取网络数据（结果以字符串形式存储，注意不要下载过大的数据，一般小于1M）
	 * @return
	 */
	public StringBuilder getData();
	
	public void setUrl(String url);
	
	public String getUrl();
	
	/**
	 * 是否已经关闭网络连接
	 * @return
	 */
	public boolean isClosed();
	
	/**
	 * 数据字节长度
	 * @return
	 */
	public long getDataLength();
	
	/**
	 * 获取响应数据的输入流（用于设置响应数据为流的情况下）
	 * @return
	 */
	public InputStream getDataInputStream();
	
	/**
	 * 关闭资源（下载数据之后关闭连接）
	 */
	public void close();
	
	/**
	 * 开始连接
	 */
	public void connect();
	
	/**
	 * Sends the given cookie with the request; cookies held afterwards are read with getCookies.
	 */
	public void connect(Cookie cookie);
	
	/**
	 * 设置http请求的方式
	 * @param httpMethod
	 */
	public void setHttpMethod(HttpMethod httpMethod);
	
	/**
	 * 设置请求超时时间（毫秒）
	 * @param timeout
	 */
	public void setTimeout(int timeout);
	
	/**
	 * 以文件的方式设置返回结果
	 * @param downFile
	 */
	public void setDownloadFile(File downFile);
	
	/**
	 * 设置下载进度条
	 * @param downLoadProgress
	 */
	public void setDownLoadProgress(DownLoadProgress downLoadProgress);
	
	/**
	 * 下载文件，在设置下载文件的前提下
	 * @return
	 */
	public boolean downloadFile();
	
	/**
	 * 添加请求参数
	 * @param key
	 * @param value
	 */
	public void addRequestParam(String key,Object value);
	
	/**
	 * 清除请求参数
	 */
	public void clearRequestParams();
	
	/**
	 * When set, this string is sent as the body of POST, PUT and DELETE requests and the request
	 * params are not sent as a body.
	 */
	public void setStringContent(String content);
	
	/**
	 * 添加请求http header
	 * @param key
	 * @param value
	 */
	public void addHeader(String key,String value);
	
	/**
	 * 获取http header
	 * @return
	 */
	public Header[] getAllRspHeaders();

	/**
	 * Cookies in the client context after the last connect; null before any successful connect.
	 */
	public List<Cookie> getCookies();
	
}
