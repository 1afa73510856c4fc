package com.dev.framework.core.enums;

/**
 * Nine lowercase provider constants; their name() is their only string form.
 */
public enum ProviderEnum {
    ignite, redis, jwt, zookeeper, kafka, fastdfs, hdfs, local, mem
}
