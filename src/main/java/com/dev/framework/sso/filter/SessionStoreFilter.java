/*
 * Servlet filter that, on every request, installs in CurrentSessionStoreFactory a supplier of new
 * ThreadLocalSessionStore instances and then passes the request down the chain; init and destroy
 * do nothing.
 */
package com.dev.framework.sso.filter;

import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.ThreadLocalSessionStore;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * sessionStore filter 传入session类型 
 * 这里使用ThreadSessionStore模式,才有用
 */
public class SessionStoreFilter implements Filter{

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// The supplier is set before chain.doFilter, so code run later in the same request gets
		// its session store from it; each call to the supplier builds a new store.
		CurrentSessionStoreFactory.setCurrentSessionStoreSupplier(()->new ThreadLocalSessionStore());
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		
	}

}
