package com.dev.framework.service.rpc.dubbo;

import org.springframework.util.StringUtils;

/**
 * Helpers for the Dubbo reference scanning.
 */
public class DubboUtils {

	/**
	 * Bean name of the Dubbo reference for an interface: its simple name with a lower-case first
	 * letter, the same name its local implementation is published under (e.g.
	 * com.x.LoginService gives "loginService"), so callers that look services up by name reach
	 * the remote one.
	 */
	public static String getRefName(String interfaceClassName) {
		// A null or blank name is returned unchanged.
		if (!StringUtils.hasText(interfaceClassName)) {
			return interfaceClassName;
		}
		String name = interfaceClassName;
		int idx = name.lastIndexOf('.');
		if (idx >= 0) {
			name = name.substring(idx + 1);
		}
		// For a nested type, "com.x.Outer$Inner" gives "inner".
		idx = name.lastIndexOf('$');
		if (idx >= 0) {
			name = name.substring(idx + 1);
		}
		// A name ending in '.' or '$' leaves nothing after the cut, so the original string is
		// returned.
		if (name.length() == 0) {
			return interfaceClassName;
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

}
