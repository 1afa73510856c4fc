package com.dev.framework.http.core;

import com.dev.framework.http.bean.ResponseResult;
import com.dev.framework.http.io.DownLoadProgress;
import com.dev.framework.http.io.UploadProgress;

import java.io.InputStream;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * RemoteRequest 远程请求接口，针对访问远程端需要的操作进行封装
 */
public interface RemoteRequest<T> {

	/**
	 * 添加请求携带的参数
	 *
	 * @param key
	 * @param value
	 */
	public void addRequestParam(String key, Object value);
	
	/**
	 * 设置回调函数
	 * 
	 * @param callback
	 */
	public void setCallback(RemoteCallback<T> callback);

	/**
	 * 设置错误回调
	 * 
	 * @param asyncErrorCallback
	 */
	public void setErrorCallback(RequestErrorCallback asyncErrorCallback);
	
	/**
	 * 设置上传进度监听
	 * @param feedback
	 */
	public void setUploadProgress(UploadProgress feedback);
	
	/**
	 * 直接设置字符串类型的Content(POST内容)
	 * 
	 * @param content
	 */
	public void setStringContent(String content);

	/**
	 * ResponseResult是框架内部定义结构化返回数据，ResponseData是业务数据
	 * 
	 * @return
	 * @throws RemoteRequestException
	 */
	public ResponseResult request(String relativeUrl, HttpMethod method) throws RemoteRequestException;
	
	
	/**
	 * 只获得返回的业务数据
	 * 
	 * @return
	 * @throws RemoteRequestException
	 */
	public T getData() throws RemoteRequestException;
	
	/**
	 * 获得文件的二进制流
	 * 
	 * @param relativeUrl
	 * @param method
	 * @param downLoadProgress
	 * @return
	 */
	public InputStream download(String relativeUrl, HttpMethod method,DownLoadProgress downLoadProgress) throws RemoteRequestException;
	
	/**
	 * 获得session中的Cookies
	 */
	public List<Cookie> getCookies();
	
	/**
	 * 清除登录记录
	 */
	public void clearCookies();
	
	/**
	 * 判断是否为非登录请求
	 */
	public boolean isNoSession();
	
	/**
	 * 设置请求为非登录请求
	 * @param isNoSession
	 */
	public void setNoSession(boolean isNoSession);
}
