/*
 * Contract for sending text messages to a phone, either as free content or from a template.
 */
package com.dev.framework.extend.notice.service;

import com.dev.framework.core.annotation.Gateway;

import java.util.Map;

@Gateway
public interface ShortMessageService {
	boolean sendShortMessage(String phone,String contents);
	String sendSMS(String phone,String signName, String templateCode,Map<String,String> templateParam);
}
