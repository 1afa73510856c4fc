package com.dev.framework.service.systemService;

/**
 * 获取用户变量剖面
 *
 *
 */
public interface UserProfilerService {

	/**
	 * 获取用户变量剖面
	 * 
	 * @param id
	 *            用户id
	 * @param profiler
	 *            查询字符串，格式为key1&key2&key3 或者 *(标识查询所有)
	 * @return
	 */
	String getProfilers(String id, String profiler);

}
