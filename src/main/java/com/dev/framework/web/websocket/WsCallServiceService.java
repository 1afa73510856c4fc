/*
 * Runs an HTTP-style controller call over a WebSocket. The message's url, method and params become
 * a mock servlet request, which an in-process DispatcherServlet handles. The mock response is then
 * turned into a JSON reply on the same session. init must run first to build that servlet from the
 * injected web application context. callService builds the request with createServletRequest,
 * which takes cookies from the handshake headers through buildCookie, then reads the response's
 * status, error-code header and body, and maps any exception through ControllerExceptionHandler so
 * the client still gets a reply.
 */
package com.dev.framework.web.websocket;

import com.dev.framework.core.bean.ResponseResult;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.http.core.RequestErrorCode;
import com.dev.framework.web.netty.TokenUtils;
import com.dev.framework.web.util.ControllerExceptionHandler;
import com.dev.framework.web.util.HttpHelper;
import com.dev.framework.web.util.SessionCookieUtils;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 通过websocket协议访问服务
 *
 */
@Named
@Singleton
public class WsCallServiceService {
	private static final Log logger = LogFactory.getLog(WsCallServiceService.class);

	private DispatcherServlet servlet;
	private ServletContext servletContext;

	@Inject
	private XmlWebApplicationContext context;
	@Inject
	private FrameworkJsonService frameworkJsonService = null;

	@Inject
	private ControllerExceptionHandler controllerExceptionHandler;

	@PostConstruct
	public void init() {
		// The servlet dispatches into the injected context instead of creating its own; a failure
		// during init is only logged, so the bean is still created.
		servlet = new DispatcherServlet(context);
		try {
			servletContext = context.getServletContext();
			servlet.init(new MockServletConfig(servletContext, "wsServlet"));
		} catch (Exception e) {
			logger.fatal("WsCallServiceService running error", e);
		}
	}

	/**
	 * Every outcome ends in one reply sent on the session; oper and requestId are copied first so
	 * the client can match the reply to its request even when the call fails.
	 */
	public void callService(WebSocketSession session, RequestMessage requestMessage) {
		CallServiceResponseMessage result = new CallServiceResponseMessage();
		result.setOper(requestMessage.getOper());
		result.setRequestId(requestMessage.getRequestId());
		try {
			MockHttpServletRequest request = createServletRequest(session, requestMessage);
			MockHttpServletResponse httpServletResponse = new MockHttpServletResponse();
			servlet.service(request, httpServletResponse);

			// Only a 200 status reads the error-code header and the body; any other status leaves
			// errorCode, errorMsg and data unset and reports the unknown error code.
			if (HttpServletResponse.SC_OK == httpServletResponse.getStatus()) {
				String headerErrorCodeStr = httpServletResponse.getHeader(ControllerExceptionHandler.HEADER_ERROR_CODE);
				// A missing header counts as 200; a non-numeric header makes parseInt throw, and
				// the outer catch maps that like any other exception.
				if (StringUtils.isEmpty(headerErrorCodeStr)) {
					headerErrorCodeStr = "200";
				}
				result.setHeaderErrorCode(Integer.parseInt(headerErrorCodeStr));

				String content = httpServletResponse.getContentAsString();
				// The body is parsed as a ResponseResult and its errorCode, errorMsg and data are
				// copied over; an empty body leaves them unset.
				if (content != null && content.length() > 0) {
					ResponseResult responseResult = frameworkJsonService.fromJson(content, ResponseResult.class);
					result.setErrorCode(responseResult.getErrorCode());
					result.setErrorMsg(responseResult.getErrorMsg());
					result.setData(responseResult.getData());
				}
			} else {
				result.setHeaderErrorCode(RequestErrorCode.ERROR_CODE_UNKNOWN);
				logger.error("websocket消息处理失败:" + httpServletResponse.getStatus() + " " + httpServletResponse.getErrorMessage());
			}
		} catch (Exception ex) {
			ControllerExceptionHandler.ExceptionResult exceptionResult = controllerExceptionHandler.getExceptionResult(ex);
			logger.error("websocket消息处理失败:" + ex.getMessage(), ex);
			result.setHeaderErrorCode(Integer.parseInt(exceptionResult.getHeaderErrorCode()));
			result.setErrorCode(exceptionResult.getErrorCode());
			result.setErrorMsg(exceptionResult.getErrorMsg());
		}

		// Sending has its own try, so a failed send is only logged and never reaches the caller.
		try {
			TextMessage resultMessage = new TextMessage(frameworkJsonService.toJson(result).getBytes());
			synchronized (session) { session.sendMessage(resultMessage); } // a session takes one send at a time (pushes run on pool threads)
		} catch (Exception ex) {
			logger.error("websocket消息处理失败:" + ex.getMessage(), ex);
		}

	}

	/**
	 * Builds the request in a fixed order: URL and paths, remote address, cookies, message params,
	 * then URL query params. Because addParameter appends, a name found in both params and the
	 * query keeps the values of both.
	 */
	private MockHttpServletRequest createServletRequest(WebSocketSession session, RequestMessage requestMessage) {
		MockHttpServletRequest servletRequest = new MockHttpServletRequest(servletContext);


		String url = requestMessage.getUrl();
		if (!url.startsWith("http")) {
			url = "http://127.0.0.1" + servletContext.getContextPath() + url; // URL,指前端访问时的URL
		}

		UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).build();
		// Stripping the context path again gives the path the dispatcher matches on:
		// "/app/user/list" becomes "/user/list", which is set as request URI, path info and
		// servlet path alike.
		String path = uriComponents.getPath().replaceFirst(servletContext.getContextPath(), "");
		servletRequest.setContextPath(servletContext.getContextPath());
		servletRequest.setRequestURI(path); // URI
		servletRequest.setPathInfo(path);
		servletRequest.setServletPath(path);
		servletRequest.setMethod(requestMessage.getMethod()); // 请求方式include GET, POST, PUT 等
		servletRequest.setRemoteHost(session.getRemoteAddress().getHostName());
		servletRequest.setRemoteAddr(session.getRemoteAddress().getHostString());
		servletRequest.setRemotePort(session.getRemoteAddress().getPort());
		servletRequest.setScheme("http");
		servletRequest.setServerName(session.getRemoteAddress().getHostName());
		servletRequest.setServerPort(session.getRemoteAddress().getPort());

		// Cookies are keyed by name, so a later put replaces an earlier one. The token from the
		// handshake URI's query, not the message url, is put after the header cookies and so wins
		// over a cookie of the same name.
		Map<String, Cookie> cookieMap = new HashMap<>();
		if (session.getHandshakeHeaders() != null) {
			buildCookie(session.getHandshakeHeaders().get("Cookie"), cookieMap);
		}
		Map<String, String> params = HttpHelper.parseUriQuery(session.getUri().getQuery());
		if (params.containsKey(SessionCookieUtils.getCookieTokenKey())) {
			cookieMap.put(SessionCookieUtils.getCookieTokenKey(), new Cookie(SessionCookieUtils.getCookieTokenKey(), params.get(SessionCookieUtils.getCookieTokenKey())));
		}
		if (cookieMap.size() > 0) {
			servletRequest.setCookies(cookieMap.values().toArray(new Cookie[cookieMap.size()]));
		}

		if (requestMessage.getParams() != null) servletRequest.addParameters(requestMessage.getParams());

		try {
			// The raw query string and each query name and value are URL-decoded as UTF-8 before
			// being set.
			if (uriComponents.getQuery() != null) {
				servletRequest.setQueryString(UriUtils.decode(uriComponents.getQuery(), "UTF-8"));
			}
			for (Map.Entry<String, List<String>> entry : uriComponents.getQueryParams().entrySet()) {
				for (String value : entry.getValue()) {
					servletRequest.addParameter(
							UriUtils.decode(entry.getKey(), "UTF-8"),
							UriUtils.decode(value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException ex) {
			// shouldn't happen
			logger.error(ex.getMessage(), ex);
		}

		return servletRequest;
	}

	/**
	 * Reads only the first Cookie header value, splits it on ";" and each piece on "=", so a piece
	 * whose value holds another "=" yields more than two parts and is skipped. Names and values
	 * are URL-decoded as UTF-8, and only names that TokenUtils.isToken accepts are kept, trimmed.
	 */
	private void buildCookie(List<String> tmpHeaderValueList, Map<String, Cookie> cookieMap) {
		String cookieStr = tmpHeaderValueList == null || tmpHeaderValueList.size() == 0 ? "" : tmpHeaderValueList.get(0);
		String[] cookieListArr = new String[] {};
		if (cookieStr != null && cookieStr.length() > 0) {
			cookieListArr = cookieStr.split(";");
		}
		for (int i = 0; i < cookieListArr.length; i++) {
			String[] cookieValueArr = cookieListArr[i].split("=");
			if (cookieValueArr.length == 2) {
				String tmpName = QueryStringDecoder.decodeComponent(cookieValueArr[0], CharsetUtil.UTF_8);
				String tmpValue = QueryStringDecoder.decodeComponent(cookieValueArr[1], CharsetUtil.UTF_8);
				if (TokenUtils.isToken(tmpName)) {
					cookieMap.put(tmpName.trim(), new Cookie(tmpName.trim(), tmpValue.trim()));
				}
			}
		}
	}
}
