/*
 * Serializable record that ties a session id and a user id to a service address, stamped with the
 * time it was created. Equality and hash code rest only on the session id, so two records for the
 * same session act as one key in a set or map, whatever their addresses.
 */
package com.dev.framework.service.rpc.dubbo.cluster;

import java.io.Serializable;

public class UserRouterInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long createTimeMillis;
	private String sessionId;
	private String userId;
	private String serviceAddress;
	
	public UserRouterInfo(){
		createTimeMillis = System.currentTimeMillis();
	}
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getServiceAddress() {
		return serviceAddress;
	}
	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}
	public long getCreateTimeMillis() {
		return createTimeMillis;
	}
	public void setCreateTimeMillis(long createTimeMillis) {
		this.createTimeMillis = createTimeMillis;
	}
	
	@Override
	public boolean equals(Object obj){
		// A record with no session id equals nothing, not even itself.
		if(obj == null || sessionId == null){
			return false;
		}
		UserRouterInfo c = (UserRouterInfo)obj;
		return sessionId.equals(c.getSessionId());
	}

	@Override
	public int hashCode() {
		return sessionId == null ? 0 : sessionId.hashCode();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
