package com.dev.framework.core.util;

import java.io.File;
import java.net.URL;

/**
 * Finds the file-system path of a classpath resource.
 */
public class ResourceLoader {

	/**
	 * The path of the classpath resource, or the name itself when it is not on the classpath.
	 */
	public static String getPath(String name) {
		URL url = ResourceLoader.class.getClassLoader().getResource(name);
		// A resource inside a jar has protocol "jar" and no file path, so the name itself is
		// returned.
		if (url == null || !"file".equals(url.getProtocol())) {
			return name;
		}
		try {
			// toURI decodes escapes such as %20; getPath in the fallback keeps them encoded.
			return new File(url.toURI()).getAbsolutePath();
		} catch (Exception e) {
			return url.getPath();
		}
	}
}
