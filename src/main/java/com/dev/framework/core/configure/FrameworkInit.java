/*
 * Lifecycle contract in which init starts a component and destroy releases it.
 */
package com.dev.framework.core.configure;

public interface FrameworkInit {
	public void init();
	public void destroy();
}
