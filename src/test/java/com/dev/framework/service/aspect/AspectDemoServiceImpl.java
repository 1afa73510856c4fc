/*
 * Plain implementations that prefix or return their inputs. A test can read from each result
 * whether an aspect replaced an argument or stored a value.
 */
package com.dev.framework.service.aspect;

import javax.inject.Named;

@Named
public class AspectDemoServiceImpl implements AspectDemoService {

	public String echo(String text) {
		return "echo:" + text;
	}

	public String quiet(String text) {
		return "quiet:" + text;
	}

	public String hello(String userName) {
		return "hello " + userName;
	}

	public String greeting(String name) {
		return "hi " + name;
	}

	public String rename(String name, String nick) {
		return name;
	}
}
