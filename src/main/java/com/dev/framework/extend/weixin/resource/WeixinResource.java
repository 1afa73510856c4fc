package com.dev.framework.extend.weixin.resource;

/**
 * 微信基础支持
 */
public interface WeixinResource {
    /**
     * 这是个获取素材的方法
     */
    public void getResource();
}
