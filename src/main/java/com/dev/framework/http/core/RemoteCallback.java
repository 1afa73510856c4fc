package com.dev.framework.http.core;

import com.dev.framework.http.bean.ResponseResult;

/**
 * 
 * RemoteCallback 对于远程请求的回调
 */
public interface RemoteCallback<T> {
	/**
	 * 远程请求执行过程成功时，由当前方法代替调用端处理返回的数据结果
	 *
	 * @param data
	 * @param responseResult
	 */
	void process(T data, ResponseResult responseResult);
	
	/**
	 * 远程请求执行过程中的异常处理
	 * 调用端无需关注，由框架处理，针对错误进行相对应的流程处理
	 * @param errorCode
	 */
	void systemErrorProcess(int errorCode);
}
