package com.dev.framework.core.cache;

/**
 * 定义缓存的名称
 *
 */
public class CacheNames {
    /**
     * 使用全局缓存
     */
    public static final String GLOBAL ="global";

    /**
     * 使用当前Session缓存
     */
    public static final String SESSION ="session";

    /**
     *	使用内存进行缓存
     */
    public static final String LOCAL ="local";
}
