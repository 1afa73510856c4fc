/*
 * Stand-in for the Taobao Open Platform (TOP) Java SDK, which no package registry serves.
 * Written from the public description of the TOP HTTP API (signed form POST, JSON answer).
 */
package com.taobao.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends TOP calls as a signed form POST to the server url: the system parameters method, app_key,
 * timestamp (yyyy-MM-dd HH:mm:ss, GMT+8), format=json, v=2.0, sign_method=md5 and the request's
 * own parameters, signed with sign = upper-case hex MD5(secret + name1 + value1 + ... + secret)
 * over all parameters sorted by name.
 */
public class DefaultTaobaoClient implements TaobaoClient {
	private static final String ERROR_RESPONSE = "error_response";

	private final String serverUrl;
	private final String appKey;
	private final String appSecret;
	private int connectTimeout = 15000;
	private int readTimeout = 30000;

	public DefaultTaobaoClient(String serverUrl, String appKey, String appSecret) {
		this.serverUrl = serverUrl;
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	@Override
	public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException {
		if (serverUrl == null || serverUrl.isEmpty()) {
			throw new ApiException("no server url");
		}
		Map<String, String> params = new TreeMap<String, String>();
		Map<String, String> textParams = request.getTextParams();
		if (textParams != null) {
			for (Map.Entry<String, String> e : textParams.entrySet()) {
				putIfNotEmpty(params, e.getKey(), e.getValue());
			}
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		putIfNotEmpty(params, "method", request.getApiMethodName());
		putIfNotEmpty(params, "app_key", appKey);
		putIfNotEmpty(params, "timestamp", df.format(new Date()));
		putIfNotEmpty(params, "format", "json");
		putIfNotEmpty(params, "v", "2.0");
		putIfNotEmpty(params, "sign_method", "md5");
		params.put("sign", sign(params, appSecret));

		String body = post(params);
		return parse(body, request.getResponseClass());
	}

	private String post(Map<String, String> params) throws ApiException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(serverUrl);
		post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			if (response.getEntity() == null) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ApiException("TOP call failed: " + e.getMessage(), e);
		}
	}

	private static <T extends TaobaoResponse> T parse(String body, Class<T> responseClass) throws ApiException {
		T response;
		try {
			response = responseClass.newInstance();
		} catch (Exception e) {
			throw new ApiException("cannot create " + responseClass.getName(), e);
		}
		// This stub fills only the raw body and the error_response fields. The SDK's own parser
		// also maps the JSON answer onto the response class's fields, and none of those are set
		// here.
		response.setBody(body);
		if (body == null || body.trim().isEmpty()) {
			return response;
		}
		try {
			JSONObject json = new JSONObject(body);
			JSONObject error = json.optJSONObject(ERROR_RESPONSE);
			if (error != null) {
				response.setErrorCode(error.optString("code", null));
				response.setMsg(error.optString("msg", null));
				response.setSubCode(error.optString("sub_code", null));
				response.setSubMsg(error.optString("sub_msg", null));
			}
		} catch (JSONException e) {
			throw new ApiException("TOP answer is not JSON: " + body, e);
		}
		return response;
	}

	static String sign(Map<String, String> sortedParams, String secret) throws ApiException {
		StringBuilder sb = new StringBuilder();
		String s = secret == null ? "" : secret;
		sb.append(s);
		for (Map.Entry<String, String> e : new TreeMap<String, String>(sortedParams).entrySet()) {
			if (!"sign".equals(e.getKey())) {
				sb.append(e.getKey()).append(e.getValue());
			}
		}
		sb.append(s);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new ApiException("MD5 not available", e);
		}
	}

	private static void putIfNotEmpty(Map<String, String> params, String name, String value) {
		if (name != null && value != null && !value.isEmpty()) {
			params.put(name, value);
		}
	}
}
