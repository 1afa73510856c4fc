/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.AlibabaAliqinFcSmsNumSendResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The SMS send call alibaba.aliqin.fc.sms.num.send.
 */
public class AlibabaAliqinFcSmsNumSendRequest implements TaobaoRequest<AlibabaAliqinFcSmsNumSendResponse> {
	private String extend;
	private String recNum;
	private String smsFreeSignName;
	private String smsParamString;
	private String smsTemplateCode;
	private String smsType;

	/** Passed back unchanged with the delivery report. */
	public void setExtend(String extend) {
		this.extend = extend;
	}

	/** Receiving mobile numbers, comma separated. */
	public void setRecNum(String recNum) {
		this.recNum = recNum;
	}

	/** The approved SMS signature. */
	public void setSmsFreeSignName(String smsFreeSignName) {
		this.smsFreeSignName = smsFreeSignName;
	}

	/** The template variables as JSON, e.g. {"code":"1234"}. */
	public void setSmsParamString(String smsParamString) {
		this.smsParamString = smsParamString;
	}

	/** The approved template id. */
	public void setSmsTemplateCode(String smsTemplateCode) {
		this.smsTemplateCode = smsTemplateCode;
	}

	/** "normal" for ordinary SMS. */
	public void setSmsType(String smsType) {
		this.smsType = smsType;
	}

	@Override
	public String getApiMethodName() {
		return "alibaba.aliqin.fc.sms.num.send";
	}

	@Override
	public Map<String, String> getTextParams() {
		// No check runs before sending. The SDK rejects an empty rec_num, sms_free_sign_name,
		// sms_template_code or sms_type before the call, whereas this stub just leaves them
		// unsent.
		Map<String, String> params = new HashMap<String, String>();
		params.put("extend", extend);
		params.put("rec_num", recNum);
		params.put("sms_free_sign_name", smsFreeSignName);
		params.put("sms_param", smsParamString);
		params.put("sms_template_code", smsTemplateCode);
		params.put("sms_type", smsType);
		return params;
	}

	@Override
	public Class<AlibabaAliqinFcSmsNumSendResponse> getResponseClass() {
		return AlibabaAliqinFcSmsNumSendResponse.class;
	}
}
