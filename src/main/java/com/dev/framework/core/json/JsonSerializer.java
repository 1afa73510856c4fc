/*
 * Serializes objects, Shiro sessions included, into a JSON envelope that records the runtime class
 * and, for lists and maps, sampled element classes, so deserialize can rebuild a typed value.
 * serialize writes the object's JSON into JsonWrapObject.data and then serializes the envelope;
 * deserialize reverses this, resolving the recorded names with Class.forName. Proxied sessions are
 * flattened to SimpleSession before writing, and SimpleSession data is read through
 * TempSimpleSession and patched so the authenticated flag and principals get proper types.
 */
package com.dev.framework.core.json;

import com.dev.framework.core.configure.SystemConfigProperties;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.session.ProxiedSession;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;

@Named
@Singleton
public class JsonSerializer {
	/**
	 * Session attribute consulted first when rebuilding principals.
	 */
	private static String USER_ID_KEY = "userId";

	@Inject
	private FrameworkJsonService frameworkJsonService;

	public String serialize(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Session) {
			// Flattening makes the recorded raw type SimpleSession, which deserialize routes to
			// readSimpleSession.
			obj = formatSimpleSession((Session) obj);
		}
		JsonWrapObject jo = new JsonWrapObject();
		jo.setRawType(obj.getClass().getName());
		// The element type is taken from the first non-null item only, so every item is read back
		// as that class; a list of no such item records no type arguments.
		if (obj instanceof List) {
			List<?> list = (List<?>) obj;
			for (Object item : list) {
				if (item == null) {
					continue;
				}
				jo.setActualTypeArguments(Arrays.asList(
						item.getClass().getName()));
				break;
			}
		} else if (obj instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) obj;
			// Only the first entry with non-null key and value sets the types; {a=1} records
			// String and Integer, and every entry is later read as those.
			if (map.size() > 0) {
				for (Object key : map.keySet()) {
					if (key == null) {
						continue;
					}
					Object value = map.get(key);
					if (value == null) {
						continue;
					}
					jo.setActualTypeArguments(Arrays.asList(
							key.getClass().getName(), value.getClass()
									.getName()));
					break;
				}
			}
		}
		// data holds a JSON string, so the object's JSON ends up escaped inside the outer envelope
		// JSON.
		jo.setData(frameworkJsonService.toJson(obj));
		return frameworkJsonService.toJson(jo);
	}

	public Object deserialize(String jsonStr) {
		Object result = null;
		JsonWrapObject jo = frameworkJsonService.fromJson(jsonStr,
				JsonWrapObject.class);
		// Null input or an envelope without data yields null rather than an error.
		if (jo == null || jo.getData() == null) {
			return result;
		}
		Type type = null;
		try {
			// With recorded arguments, a parameterized type such as List<Foo> is built so Gson
			// creates Foo elements instead of generic maps.
			if (jo.getActualTypeArguments() != null
					&& jo.getActualTypeArguments().size() > 0) {
				Type[] actualTypeArguments = new Type[jo
						.getActualTypeArguments().size()];
				for (int i = 0; i < jo.getActualTypeArguments().size(); i++) {
					actualTypeArguments[i] = Class.forName(jo
							.getActualTypeArguments().get(i));
				}
				Type rawType = Class.forName(jo.getRawType());
				type = new ParameterizedTypeImpl(actualTypeArguments, null,
						rawType);
			} else {
				type = Class.forName(jo.getRawType());
			}
		} catch (ClassNotFoundException ex) {
			// An unknown recorded class name surfaces as an unchecked exception wrapping
			// ClassNotFoundException.
			throw new RuntimeException(ex);
		}
		// Identity comparison with the Class object: only an exact SimpleSession raw type takes
		// the session path.
		if (type == SimpleSession.class) {
			result = readSimpleSession(jo.getData());
		} else {
			result = frameworkJsonService.fromJson(jo.getData(), type);
		}
		return result;
	}

	private Object readSimpleSession(String jsonStr) {
		TempSimpleSession temp = frameworkJsonService.fromJson(jsonStr,
				TempSimpleSession.class);
		SimpleSession session = new SimpleSession();
		session.setId(temp.getId());
		session.setStartTimestamp(temp.getStartTimestamp());
		session.setStopTimestamp(temp.getStopTimestamp());
		session.setLastAccessTime(temp.getLastAccessTime());
		session.setTimeout(temp.getTimeout());
		session.setExpired(temp.isExpired());
		session.setHost(temp.getHost());
		session.setAttributes(temp.getAttributes());
		// The stored flag may come back as a non-Boolean; it is replaced by Boolean.valueOf of its
		// text, so anything other than true, ignoring case, becomes false.
		Object obj = session.getAttribute(DefaultSubjectContext.AUTHENTICATED_SESSION_KEY);
		if (obj != null) {
			session.setAttribute(DefaultSubjectContext.AUTHENTICATED_SESSION_KEY,
					Boolean.valueOf(obj.toString()));
		}
		obj = session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
		if (obj != null) {
			// Principals are rebuilt from the userId attribute and a realm name; without userId
			// the first principal stored in the JSON's realmPrincipals is used, else "test".
			String userid = (String) session
					.getAttribute(USER_ID_KEY);
			// Stored principals come back as nested maps; realmPrincipals is read as a map whose
			// values are principal lists.
			Object realms = obj instanceof Map ? ((Map<?, ?>) obj).get("realmPrincipals") : null;
			if (userid == null && realms instanceof Map && !((Map<?, ?>) realms).isEmpty()) {
				Object principals = ((Map<?, ?>) realms).values().iterator().next();
				if (principals instanceof List && !((List<?>) principals).isEmpty()) {
					userid = String.valueOf(((List<?>) principals).get(0));
				}
			}
			if (userid == null) {
				userid = "test";
			}
			// The realm name comes from realm.bean.name, default testRealm, not from the stored
			// data, so one principal under that realm replaces whatever was stored.
			String realmName = SystemConfigProperties.getProperty(
					"realm.bean.name", "testRealm");
			session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY,
					new SimplePrincipalCollection(userid, realmName));
		}
		return session;
	}

	private Session formatSimpleSession(Session temp) {
		Session o = temp;
		if (temp instanceof ProxiedSession) {
			// Copies id, start and last-access times, timeout, host and every attribute into a new
			// SimpleSession; stop time and expired state stay at their defaults.
			SimpleSession session = new SimpleSession();
			session.setId(temp.getId());
			session.setStartTimestamp(temp.getStartTimestamp());
			session.setLastAccessTime(temp.getLastAccessTime());
			session.setTimeout(temp.getTimeout());
			session.setHost(temp.getHost());
			Map<Object, Object> attributes = new HashMap<Object, Object>();
			for (Object key : temp.getAttributeKeys()) {
				attributes.put(key, temp.getAttribute(key));
			}
			session.setAttributes(attributes);
			o = session;
		}
		// Sessions that are not proxied are returned unchanged.
		return o;
	}
}
