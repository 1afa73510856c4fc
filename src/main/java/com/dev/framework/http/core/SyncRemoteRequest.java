/*
 * Runs one HTTP call on the calling thread and turns its outcome into a ResponseResult or a
 * RemoteRequestException. request and download share one sequence: build the URL from config, load
 * the stored session through LogonModel, reject an expired one or attach its token as a cookie,
 * connect, then stop on a failed connection or a non-200 error_code header. request also copies
 * the token, domain and expiry cookies from the response back into the session, saves it, and
 * parses the body with Gson. Every failure goes through remoteErrorProcess, so the exception
 * carries a code and a message.
 */
package com.dev.framework.http.core;

import com.dev.framework.http.Constants;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseResult;
import com.dev.framework.http.bean.Session;
import com.dev.framework.http.io.DownLoadProgress;
import com.dev.framework.http.io.UploadProgress;
import com.dev.framework.http.model.LogonModel;
import com.dev.framework.http.utils.Log;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 
 * SyncRemoteRequest 同步远程请求实现
 * 
 */
class SyncRemoteRequest<T> extends SessionRequest<T> {

	private T data = null;
	/**
	 * Used only to read the response body into ResponseResult, with Java field names matching JSON
	 * keys exactly.
	 */
	private Gson gson = new GsonBuilder().setFieldNamingPolicy(
			FieldNamingPolicy.IDENTITY).create();

	private Context context = null;

	/**
	 * When true, a stored session is neither checked for expiry nor sent, so the call goes out
	 * without a token cookie.
	 */
	private boolean isNoSession = false;

	public SyncRemoteRequest(Context context) {
		super(context);
		this.context = context;
		if (context == null) {
			throw new RuntimeException("缺少必要的资源，无法进行远程业务访问");
		}

		// Any failure while reading the timeout, including a missing config, is rethrown as a
		// RuntimeException, so construction fails instead of going on without a timeout.
		try {
			request.setTimeout(context.getConfig().getTimeout());
		} catch (Exception e) {
			throw new RuntimeException("读取超时设置时出错。");
		}
	}
	
	@Override
	public void addRequestParam(String key, Object value) {
		request.addRequestParam(key, value);
	}

	@Override
	public void setCallback(RemoteCallback<T> callback) {

	}

	@Override
	public void setErrorCallback(RequestErrorCallback errorCallback) {

	}
	
	@Override
	public ResponseResult request(String relativeUrl, HttpMethod method)
			throws RemoteRequestException {

		// No separator is added before relativeUrl, so it must start with "/": domain "d", project
		// "p" and relativeUrl "/x" give "d/p/x".
		String url = context.getConfig().getDomain() + "/"
				+ context.getConfig().getProject() + relativeUrl;

		request.setUrl(url);
		request.setHttpMethod(method);
		
		LogonModel model = new LogonModel(this.context);
		
		// 登录处理
		Session session = model.getLogonSession();

		BasicClientCookie cookie = null;

		// With no stored session id, a new empty Session is used and no cookie is sent; response
		// cookies may fill it in further down.
		if (session == null || session.getSessionId() == null
				|| "".equals(session.getSessionId())) {
			session = new Session();
		} else {
			// 验证session是否有效
			if (!isNoSession) {
				// The expiry check runs before connecting, so an expired or undated session fails
				// with code 103 without any network traffic.
				if (cookieExpired(session)) {
					ResponseResult result = remoteErrorProcess(RequestErrorCode.ERROR_CODE_SESSION_INVALID);
					
					// 触发非请求线程的异常处理
					throw new RemoteRequestException(result.getErrorCode(), result.getErrorMsg());
				}
				
				// The stored id goes back under the token cookie name, at path "/" and on the
				// domain the server set when it issued the token.
				cookie = new BasicClientCookie(Constants.TOKEN, session.getSessionId());
				cookie.setPath("/");
				cookie.setDomain(session.getDomain());
			}
		}

		request.connect(cookie);
		// A null cookie is passed when no session applies; a failed connection is reported as code
		// 114.
		if (!request.isConnect()) {
			ResponseResult result = remoteErrorProcess(RequestErrorCode.ERROR_CODE_NO_NETWORK);

			throw new RemoteRequestException(result.getErrorCode(), result.getErrorMsg());
		}

		// 系统返回码异常处理
		ResponseResult rspResult = null;
		
		Header[] allHeaders = request.getAllRspHeaders();

		// Only the first error_code header counts; a value other than 200 throws with its mapped
		// message, and a non-numeric value throws NumberFormatException from Integer.valueOf.
		for (Header h : allHeaders) {
			if (Constants.ERROR_CODE.equals(h.getName())) {
				int errorCodeFromHeader = Integer.valueOf(h.getValue());

				if (errorCodeFromHeader != RequestErrorCode.ERROR_CODE_SUCCESS) {
					ResponseResult result = remoteErrorProcess(errorCodeFromHeader);

					throw new RemoteRequestException(result.getErrorCode(), result
							.getErrorMsg());
				}

				break;
			}
		}

		if (request.getCookies() != null) {
			List<Cookie> cookies = request.getCookies();
			// The token cookie updates the session id and domain; continue skips the expiry check
			// for that cookie.
			for (Cookie c : cookies) {
				if (Constants.TOKEN.equals(c.getName())) {
					session.setSessionId(c.getValue());

					session.setDomain(c.getDomain());

					continue;

				}

				if (Constants.EXPIRE_TIME.equals(c.getName())) {
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",
							Locale.CHINA);
					String dateString = c.getValue();
					try {
						// Only values of exactly 14 characters are parsed; other lengths are
						// ignored and the previous expiry stays, while a 14-character value that
						// fails to parse throws code -1.
						if (dateString != null && dateString.length() == 14) {
							session.setExpireDate(df.parse(dateString));
						}
					} catch (ParseException e) {

						Log.e("date format error", e);

						ResponseResult result = remoteErrorProcess(RequestErrorCode.ERROR_CODE_DATE_FORMAT_ERROR);

						throw new RemoteRequestException(result
								.getErrorCode(), result.getErrorMsg());
					}
				}
			}

			// The session is saved whenever the response has a cookie list, even if none of its
			// cookies matched.
			model.saveLogonSession(session);
		}

		// 返回数据处理

		String result = request.getData().toString();

		// A body that Gson cannot read is logged with the URL and raw text and reported as code
		// -2.
		try {
			rspResult = gson.fromJson(result, ResponseResult.class);
		} catch (Exception e) {
			Log.e(url + "request error. result is " + result, e);

			ResponseResult tmpResult = remoteErrorProcess(RequestErrorCode.ERROR_CODE_DATA_TRANSFER_ERROR);

			throw new RemoteRequestException(tmpResult.getErrorCode(), tmpResult.getErrorMsg());
		}

		// Gson returns null for an empty body; that case is treated as success, with code 200 and
		// no data.
		if (rspResult == null) {
			rspResult = new ResponseResult();
			rspResult.setErrorCode(RequestErrorCode.ERROR_CODE_SUCCESS);
		}

		return rspResult;
	}
	
	/**
	 * 验证session是否过期
	 * @param session
	 * @return
	 */
	private boolean cookieExpired (Session session) {
		// A session without an expiry date counts as expired; one whose expiry equals the current
		// instant does not, since after is strict.
		Date expiredDate = session.getExpireDate();

		Date currDate = new Date(System
				.currentTimeMillis());

		if (expiredDate == null
				|| currDate.after(expiredDate)) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Builds a ResponseResult holding the given code and a fixed message for it; codes without a
	 * case, including -1, -2 and any unlisted server value, get the default no-network message. It
	 * never throws, so callers throw the exception themselves.
	 */
	private ResponseResult remoteErrorProcess(int errorCode) {
		
		String errorMsg = "";
		
		switch (errorCode) {
		case RequestErrorCode.ERROR_CODE_NO_NETWORK:

			errorMsg = "无网络";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_NOT_LOGON:
			errorMsg = "未登录";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_NO_ACCESS:
			errorMsg = "无权访问";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_VERSION:
			errorMsg = "访问版本不支持";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_SESSION_INVALID:
			errorMsg = "会话失效";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_NO_SERVICE:
			errorMsg = "请求无对应服务";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_INTERFACE:
			errorMsg = "请求接口错误";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_JSON:
			errorMsg = "返回对象无法做json对象转换";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_REQUEST:
			errorMsg = "请求参数个数错误";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_PARAM:
			errorMsg = "请求参数类型错误";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_PARAM_JSON:
			errorMsg = "请求参数无法转换java对象";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_UNKNOWN:
			errorMsg = "后台业务处理遇到未知错误";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_ID:
			errorMsg = "entity定义错误，没有主键Id";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_DB:
			errorMsg = "数据库无法获得连接";
			
			break;
			
		case RequestErrorCode.ERROR_CODE_PARAM_VALID:
			errorMsg = "参数验证错误";

			break;
			
		default:
			errorMsg = "无网络";
			
			break;
		}
		
		ResponseResult reqResult = new ResponseResult();
		reqResult.setErrorCode(errorCode);
		reqResult.setErrorMsg(errorMsg);
		
		return reqResult;
	}

	@Override
	public void setUploadProgress(UploadProgress feedback) {
		
	}

	@Override
	public void setStringContent(String content) {
		request.setStringContent(content);
	}

	@Override
	public T getData() throws RemoteRequestException {
		return data;
	}

	/**
	 * Repeats the session, connection and header checks of request but reads no response cookies
	 * and saves no session; on success it returns the raw body stream from the underlying
	 * HttpRequest unparsed.
	 */
	@Override
	public InputStream download(String relativeUrl, HttpMethod method,DownLoadProgress downLoadProgress)
			throws RemoteRequestException {
		String url = context.getConfig().getDomain() + "/"
		+ context.getConfig().getProject() + relativeUrl;

		request.setUrl(url);
		request.setHttpMethod(method);
		request.setDownLoadProgress(downLoadProgress);
		
		LogonModel model = new LogonModel(this.context);
		
		// 登录处理
		Session session = model.getLogonSession();

		BasicClientCookie cookie = null;

		if (session == null || session.getSessionId() == null
				|| "".equals(session.getSessionId())) {
			session = new Session();
		} else {
			// 验证session是否有效
			if (!isNoSession) {
				if (cookieExpired(session)) {
					ResponseResult result = remoteErrorProcess(RequestErrorCode.ERROR_CODE_SESSION_INVALID);
					
					// 触发非请求线程的异常处理
					throw new RemoteRequestException(result.getErrorCode(), result.getErrorMsg());
				}
				
				cookie = new BasicClientCookie(Constants.TOKEN, session.getSessionId());
				cookie.setPath("/");
				cookie.setDomain(session.getDomain());
			}
		}

		request.connect(cookie);
		if (!request.isConnect()) {
			ResponseResult result = remoteErrorProcess(RequestErrorCode.ERROR_CODE_NO_NETWORK);

			throw new RemoteRequestException(result.getErrorCode(), result.getErrorMsg());
		}

		// 系统返回码异常处理
		Header[] allHeaders = request.getAllRspHeaders();

		for (Header h : allHeaders) {
			if (Constants.ERROR_CODE.equals(h.getName())) {
				int errorCodeFromHeader = Integer.valueOf(h.getValue());

				if (errorCodeFromHeader != RequestErrorCode.ERROR_CODE_SUCCESS) {
					ResponseResult result = remoteErrorProcess(errorCodeFromHeader);

					throw new RemoteRequestException(result.getErrorCode(), result
							.getErrorMsg());
				}

				break;
			}
		}

		return request.getDataInputStream();
	}

	@Override
	public List<Cookie> getCookies() {
		return null;
	}

	@Override
	public void clearCookies() {
		// Deleting the stored session means the next request sends no token cookie until a
		// response supplies one.
		LogonModel model = new LogonModel(this.context);
		
		model.delLogonSession();
	}

	@Override
	public boolean isNoSession() {
		return isNoSession;
	}

	/**
	 * Takes effect on the next request or download call, where the session check reads it.
	 */
	@Override
	public void setNoSession(boolean isNoSession) {
		this.isNoSession = isNoSession;
	}

}
