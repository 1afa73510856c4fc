/*
 * Contract for reading the WeChat IP whitelist and fetching or checking an access token.
 */
package com.dev.framework.extend.weixin.access;

import java.util.List;

public interface WeixinAccess {
    /**
     * 获取ip白名单
     */
    List<String> getWeixinIp();
    /**
     * 获取微信access_token
     */
    String getAccessToken();
    /**
     * 判断access——token是否有效
     */
    String accessValid();
}
