/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

/**
 * Answer of alibaba.aliqin.fc.sms.num.send; getBody() is the raw JSON text.
 */
public class AlibabaAliqinFcSmsNumSendResponse extends TaobaoResponse {
}
