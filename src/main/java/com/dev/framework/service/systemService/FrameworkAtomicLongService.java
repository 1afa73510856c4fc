package com.dev.framework.service.systemService;

/**
 * 分布式原子变量操作服务
 *
 *
 */
public interface FrameworkAtomicLongService {

	/**
	 * 获取一个原子变量操作器
	 * 
	 * @param path
	 * @return
	 */
	public FrameworkAtomicLong getFrameworkAtomicLong(String path);
}
