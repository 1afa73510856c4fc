package com.dev.framework.service.systemService;

/**
 * 分布式原子变量
 *
 *
 */
public interface FrameworkAtomicLong {
	/**
	 * 递增
	 * 
	 * @return
	 */
	public long incrementAndGet();

	/**
	 * 递减
	 * 
	 * @return
	 */
	public long decrementAndGet();

	/**
	 * 设置
	 * 
	 * @param expected
	 */
	public void set(long expected);

	/**
	 * 获取
	 * 
	 * @return
	 */
	public long get();
}
