package com.dev.framework.http.bean;

/**
 * Server settings of a client: request urls are domain + "/" + project + relative url; timeout is
 * in milliseconds.
 */
public class Config {
	private String domain;

	private String project;

	private int timeout;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
