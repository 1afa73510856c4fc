/*
 * Tracks which provider serves each logged-in user's session. Routes of session id, user id and
 * provider address are kept as one JSON list under a single cache key. Each change reads the whole
 * list, edits it and writes it back. setSessionServiceAddress stamps the local address on the
 * current session and appends a route, and getServiceAddressByUsedLeast counts routes to pick the
 * least-loaded address.
 */
package com.dev.framework.service.util;

import com.alibaba.dubbo.rpc.RpcContext;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.json.FrameworkTypeToken;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.service.rpc.dubbo.cluster.UserRouterInfo;
import com.dev.framework.service.systemService.FrameworkCacheService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserClusterUtils {

	/**
	 * Cache key under which the whole route list is stored as one JSON string.
	 */
	private static final String KEY_SESSIONROUTELIST = "com.dev.framework.service.rpc.dubbo.DubboUtils.KEY_SESSIONROUTELIST";

	/**
	 * Session attribute holding the address of the provider that serves the session.
	 */
	private static final String KEY_SESSIONSERVICEADDRESS = "session.serviceaddress";

	/**
	 * host:port of the local side of the current Dubbo call, used as this provider's address.
	 */
	public static String getServiceLocalAddressString() {
		return RpcContext.getContext().getLocalAddressString();
	}

	public static List<UserRouterInfo> getSessionRouteList() {

		FrameworkCacheService frameworkCacheService = SystemServiceUtils.getFrameworkCacheService();

		FrameworkJsonService frameworkJsonService = SystemServiceUtils.getFrameworkJsonService();

		String uriJson = frameworkCacheService.get(KEY_SESSIONROUTELIST);

		List<UserRouterInfo> list = frameworkJsonService.fromJson(uriJson, new FrameworkTypeToken<List<UserRouterInfo>>() {
		}.getType());

		// When the cache yields no list, an empty one is written back so that later readers find a
		// value.
		if (list == null) {
			list = new ArrayList<UserRouterInfo>();
			frameworkCacheService.put(KEY_SESSIONROUTELIST, frameworkJsonService.toJson(list));
		}

		return list;
	}

	public static void addSessionRelServiceRoute(String sessionId, String userId, String serviceAddress) {

		FrameworkCacheService frameworkCacheService = SystemServiceUtils.getFrameworkCacheService();

		FrameworkJsonService frameworkJsonService = SystemServiceUtils.getFrameworkJsonService();

		// The class lock stops two calls in this process from interleaving their read, append and
		// write, which would drop one of the routes.
		synchronized (UserClusterUtils.class) {
			List<UserRouterInfo> list = getSessionRouteList();
			UserRouterInfo info = new UserRouterInfo();
			info.setSessionId(sessionId);
			info.setUserId(userId);
			info.setServiceAddress(serviceAddress);

			// There is no duplicate check: a session added twice counts twice when addresses are
			// compared.
			list.add(info);

			frameworkCacheService.put(KEY_SESSIONROUTELIST, frameworkJsonService.toJson(list));
		}
	}

	public static void delSessionRelServiceRoute(String sessionId) {

		FrameworkCacheService frameworkCacheService = SystemServiceUtils.getFrameworkCacheService();

		FrameworkJsonService frameworkJsonService = SystemServiceUtils.getFrameworkJsonService();

		synchronized (UserClusterUtils.class) {
			List<UserRouterInfo> list = getSessionRouteList();
			UserRouterInfo info = new UserRouterInfo();
			info.setSessionId(sessionId);
			// List.remove matches by UserRouterInfo.equals against an object that holds only the
			// session id. If no entry is equal, the list is written back unchanged.
			list.remove(info);

			frameworkCacheService.put(KEY_SESSIONROUTELIST, frameworkJsonService.toJson(list));
		}
	}

	public static String getServiceAddressBySession() {
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();

		String result = null;

		// Null when there is no session, no user on it, or no address recorded yet.
		if (session != null && session.getUserId() != null) {
			result = (String) session.getAttribute(KEY_SESSIONSERVICEADDRESS);
		}

		return result;
	}

	/**
	 * 服务端记录session所在的服务地址: 有用户而尚无地址的session从此由本服务处理(用户集群user)
	 */
	public static void setSessionServiceAddress() {
		FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
		// Once the session carries an address, later calls do nothing, so no second route is
		// appended for it.
		if (session != null && session.getUserId() != null && getServiceAddressBySession() == null) {
			String address = getServiceLocalAddressString();
			session.setAttribute(KEY_SESSIONSERVICEADDRESS, address);
			addSessionRelServiceRoute(session.getSessionId(), session.getUserId(), address);
		}
	}

	public static String getServiceAddressByUsedLeast(List<String> urlList) {

		// Starts from the first address, so urlList must not be empty; get(0) throws otherwise.
		String result = urlList.get(0);

		List<UserRouterInfo> list = getSessionRouteList();

		Map<String, Integer> addressCounter = new HashMap<String, Integer>();

		// Counts routes per address. Addresses without routes stay absent and are treated as 0
		// below.
		for (UserRouterInfo userRouterInfo : list) {
			Integer counter = addressCounter.get(userRouterInfo.getServiceAddress());
			if (counter == null) {
				counter = new Integer(0);
			}
			addressCounter.put(userRouterInfo.getServiceAddress(), counter + 1);
		}

		for (String invoker : urlList) {
			Integer counter = addressCounter.get(invoker);
			if (counter == null) {
				counter = new Integer(0);
			}

			// usage count of the currently chosen address
			Integer minCounter = addressCounter.get(result);
			if (minCounter == null) {
				minCounter = new Integer(0);
			}

			// Strict less-than keeps the earlier address on ties. Example: urlList [A, B, C] with
			// routes A, A, B gives counts 2, 1, 0. B replaces A, then C replaces B, so C is
			// returned.
			if (counter < minCounter) {
				result = invoker;
			}
		}

		return result;
	}

}
