/*
 * Reads a JSON array of public-account settings from a classpath resource once, after injection,
 * and builds a config storage, a service using that storage and a message router wrapping that
 * service for each entry. All four objects (the parsed settings included) are stored in separate
 * maps under the entry's appKey, and the getters read those maps, returning null for any key not
 * loaded. For each entry, a named Spring bean may add rules to the router and another may receive
 * the built objects through a callback, both during startup. The maps are written only in init and
 * read afterwards.
 */
package com.dev.framework.extend.weixin.config;

import com.dev.framework.core.configure.ConfigureProperties;
import com.dev.framework.extend.weixin.access.WxMpAccessCallback;
import com.dev.framework.extend.weixin.router.WxMpRouterBridge;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Named;
import javax.inject.Singleton;

import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@Singleton
@Named
public class WxMpConfigFactory {
	
	private static final Log logger = LogFactory.getLog(WxMpConfigFactory.class);
	
	/**
	 * Property key naming the classpath resource to load; when the property is unset, "wxMp.json"
	 * is used.
	 */
	public static final String WX_MP_CONFIG_FILE = "wx.mp.config_file";
	
	@Autowired(required = true)
	private ConfigureProperties config;
	
	@Autowired(required = true)
	private Gson gson = null;
	
	@Autowired(required = true)
	private ApplicationContext application;
	
	/**
	 * The four maps always hold the same set of keys, since init puts into all of them together.
	 */
	private Map<String, WxMpInMemoryConfigStorage> wxMpConfigStorageMap = new HashMap<String, WxMpInMemoryConfigStorage>();
	
	private Map<String, WxMpService> wxMpServiceMap = new HashMap<String, WxMpService>();
	
	private Map<String, WxMpMessageRouter> wxMpMessageRouterMap = new HashMap<String, WxMpMessageRouter>();
	
	private Map<String, WxMpConfig> wxMpConfigMap = new HashMap<String, WxMpConfig>();
	
	@PostConstruct
	private void init() throws IOException{
		// The name is resolved by the class loader from the classpath root.
		URL url = WxMpConfigFactory.class.getClassLoader().getResource(
				config.getProperty(WX_MP_CONFIG_FILE, "wxMp.json"));
		// A missing resource leaves every map empty, so each appKey later resolves to null.
		if(url==null){
			return;
		}
		// Read through the URL, so a resource inside a jar or under a path with spaces is read too.
		String configStr = IOUtils.toString(url, "UTF-8");
		// The JSON must be an array whose objects map onto WxMpConfig fields.
		List<WxMpConfig> list = gson.fromJson(configStr, new TypeToken<List<WxMpConfig>>(){}.getType());
		for (final WxMpConfig wxMpConfig : list) {
			final WxMpInMemoryConfigStorage wxMpConfigStorage = new WxMpInMemoryConfigStorage();
			wxMpConfigStorage.setAppId(wxMpConfig.getAppId());
			wxMpConfigStorage.setSecret(wxMpConfig.getSecret());
			wxMpConfigStorage.setToken(wxMpConfig.getToken());
			wxMpConfigStorage.setAesKey(wxMpConfig.getAesKey());
			// Each appKey gets its own service and router, so accounts share no token or
			// credential state.
			final WxMpServiceImpl wxMpService = new WxMpServiceImpl();
			wxMpService.setWxMpConfigStorage(wxMpConfigStorage);
			final WxMpMessageRouter wxMpMessageRouter = new WxMpMessageRouter(wxMpService);
			// The bridge runs before this entry is put into the maps; a bean of another type fails
			// the cast and aborts init.
			if(application.containsBean(wxMpConfig.getRouterBridgeBeanName())){
				WxMpRouterBridge bridge = (WxMpRouterBridge)application.getBean(wxMpConfig.getRouterBridgeBeanName());
				bridge.setRouterRule(wxMpMessageRouter);
			}
			// A duplicate appKey overwrites the earlier entry in every map, though the earlier
			// entry's bridge and callback have already run.
			wxMpConfigStorageMap.put(wxMpConfig.getAppKey(), wxMpConfigStorage);
			wxMpServiceMap.put(wxMpConfig.getAppKey(), wxMpService);
			wxMpMessageRouterMap.put(wxMpConfig.getAppKey(), wxMpMessageRouter);
			wxMpConfigMap.put(wxMpConfig.getAppKey(), wxMpConfig);
			// The callback runs after the entry is stored, with the same objects the getters will
			// return.
			if(application.containsBean(wxMpConfig.getAccessCallback())){
				WxMpAccessCallback callback = (WxMpAccessCallback)application.getBean(wxMpConfig.getAccessCallback());
				callback.callback(wxMpConfig.getAppKey(), wxMpConfigStorage, wxMpService, wxMpMessageRouter, wxMpConfig);
			}
			logger.info("开启微信公众号 : " + wxMpConfig.getAppKey() + "接入");
		}
	}
	
	/**
	 * Returns null for an appKey that was not in the loaded file.
	 */
	public WxMpInMemoryConfigStorage getWxMpConfigStorage(String key) {
		return wxMpConfigStorageMap.get(key);
	}
	public WxMpService getWxMpService(String key) {
		return wxMpServiceMap.get(key);
	}
	public WxMpMessageRouter getWxMpMessageRouter(String key) {
		return wxMpMessageRouterMap.get(key);
	}

	public WxMpConfig getWxMpConfig(String key) {
		return wxMpConfigMap.get(key);
	}

	
	
}
