package com.dev.framework.extend.weixin.config;

/**
 * One WeChat official account of wxMp.json (a JSON array of these, read by WxMpConfigFactory).
 * appKey names the account in the access url /weixin_mp/{appKey}; appId, secret, token and aesKey
 * are the account's credentials; encrypt turns on the safe (AES) message mode;
 * routerBridgeBeanName and accessCallback name optional Spring beans (WxMpRouterBridge,
 * WxMpAccessCallback).
 */
public class WxMpConfig {
	private String appKey;

	private String appId;

	private String secret;

	private String token;

	private String aesKey;

	/**
	 * Defaults to false, so an account uses plain message mode unless the file sets encrypt.
	 */
	private boolean encrypt;

	// "" rather than null when absent from the file: the factory looks these names up with
	// ApplicationContext.containsBean, which rejects null.
	private String routerBridgeBeanName = "";

	private String accessCallback = "";

	/**
	 * The public no-argument constructor and setters let a JSON reader fill each entry field by
	 * field.
	 */
	public WxMpConfig() {
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAesKey() {
		return aesKey;
	}

	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public String getRouterBridgeBeanName() {
		return routerBridgeBeanName;
	}

	/**
	 * Passing null here replaces the "" default, which the containsBean lookup rejects. The same
	 * holds for setAccessCallback.
	 */
	public void setRouterBridgeBeanName(String routerBridgeBeanName) {
		this.routerBridgeBeanName = routerBridgeBeanName;
	}

	public String getAccessCallback() {
		return accessCallback;
	}

	public void setAccessCallback(String accessCallback) {
		this.accessCallback = accessCallback;
	}
}
