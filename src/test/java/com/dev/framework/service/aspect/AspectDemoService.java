package com.dev.framework.service.aspect;

import com.dev.framework.core.annotation.DisabledLog;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.exception.ServiceException;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A small business service (its package and name match the aspects' pointcut and ServiceAspectUtil).
 */
@Gateway
public interface AspectDemoService {

	/**
	 * Logged by ServiceLogAspect while log.service.open is true.
	 */
	public String echo(String text);

	/**
	 * Never logged, whatever log.service.open says.
	 */
	@DisabledLog
	public String quiet(String text);

	/** userName comes from the current session, whatever the caller passes. */
	public String hello(@SessionAttribute("userName") String userName);

	/** The result is stored in the current session under "greeting". */
	@SessionAttribute("greeting")
	public String greeting(String name);

	/**
	 * "1001|name required" yields error code 1001 and message "name required"; a message without
	 * "code|" yields code 1.
	 */
	public String rename(@NotNull(message = "1001|name required") String name,
			@Size(max = 3, message = "too long") String nick) throws ServiceException;
}
