/*
 * Stand-in for the remote HSDP platform, which is not in this tree: the server that the hsdpHttp /
 * hsdpHttps Dubbo protocol (HSDPProtocol, HSDPInvoker) and the 005 HTTP client (Permission, Service)
 * talk to. A servlet on an embedded Tomcat (the platform is a servlet application; header names keep
 * their case, as the client's error_code check needs) that answers the client's calls through this
 * project's own LogonService, LogoutService and ServiceUtils.callService on a Spring context (the
 * start's framework-context.xml):
 *   POST   /{project}/logon                       params={userName:..,password:..[,"extends":"{..}"]}
 *   DELETE /{project}/logout
 *   GET    /{project}/user/profile                the caller's user id, expiry and permissions
 *   POST   /{project}/service/{service}/{method}  params=<JSON array of the arguments>
 *   POST   /{project}/upload/{service}/{method}   multipart: params (JSON array, last slot null) and file
 *   GET    /{project}/download/{service}/{method}?params=<JSON array>   the returned stream as body
 * The session travels in the "token" cookie; answers to a logged-in caller set "token" and "expire_time"
 * (yyyyMMddHHmmss, now + session timeout). Every answer has HTTP status 200, the error_code header
 * (200 when the call went through, else the client's RequestErrorCode) and the JSON body
 * {errorCode, errorMsg, data}, as ControllerExceptionHandler answers.
 * Start: java hsdp.HsdpPlatformServer [port=8090] [project=hsdp]
 */
package hsdp;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.authenticate.LogoutService;
import com.dev.framework.core.bean.ResponseResult;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.json.FrameworkJsonException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.util.Helper;
import com.dev.framework.core.util.ServiceUtils;
import com.dev.framework.service.util.SystemLocalClear;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.MethodNotFoundException;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.session.InvalidSessionException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Serves the client's calls on one servlet mapped to every path under /{project}. service splits
 * the path info, restores the caller's session from the token cookie into the current-session
 * store for the length of the call, and dispatches to logon, logout, profile, or a bean method
 * through ServiceUtils. It clears the thread's session in finally. Any throwable goes to classify,
 * which walks the cause chain to set the result's code and message and the error_code header. A
 * download stream is dropped on failure, so the JSON error is written instead. main builds the
 * Spring context, starts Tomcat and blocks on the server's await.
 */
public class HsdpPlatformServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(HsdpPlatformServer.class);

	private final transient ApplicationContext context;

	private final String project;

	private final transient FrameworkJsonService json;

	private transient Tomcat tomcat;

	public HsdpPlatformServer(ApplicationContext context, String project) {
		this.context = context;
		this.project = project;
		this.json = context.getBean(FrameworkJsonService.class);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String project = args.length > 1 ? args[1] : "hsdp";
		final XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(new MockServletContext());
		context.setConfigLocation("classpath:framework-context.xml");
		context.refresh();
		final HsdpPlatformServer platform = new HsdpPlatformServer(context, project);
		platform.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			platform.stop();
			context.close();
		}));
		logger.info("hsdp platform stand-in on http://127.0.0.1:" + platform.getPort() + "/" + project);
		platform.tomcat.getServer().await();
	}

	/**
	 * Port 0 takes a free one (see getPort).
	 */
	public void start(int port) throws LifecycleException, IOException {
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("hsdp-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context web = tomcat.addContext("/" + project, null);
		Wrapper wrapper = Tomcat.addServlet(web, "hsdp", this);
		wrapper.setMultipartConfigElement(new MultipartConfigElement(""));
		web.addServletMappingDecoded("/*", "hsdp");
		tomcat.start();
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public void stop() {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			logger.error("", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		String[] parts = path.split("/");
		String token = cookie(request, "token");
		FrameworkSession session = token == null ? null : sessionOf(token);
		ResponseResult result = new ResponseResult();
		String headerCode = "200";
		InputStream download = null;
		try {
			if (session != null) {
				CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
			}
			Map<String, String> params = new HashMap<String, String>();
			for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
				params.put(e.getKey(), e.getValue()[0]);
			}
			if ("/logon".equals(path)) {
				session = logon(new JSONObject(params.get("params")), request);
			} else if ("/logout".equals(path)) {
				context.getBean(LogoutService.class).logout(token);
				session = null;
			} else if ("/user/profile".equals(path)) {
				result.setData(profile(session));
			} else if (parts.length == 4 && "service".equals(parts[1])) {
				result.setData(ServiceUtils.callService(context.getBean(parts[2]), parts[2], parts[3], params, json, session));
			} else if (parts.length == 4 && "upload".equals(parts[1])) {
				result.setData(upload(parts[2], parts[3], params.get("params"), request.getPart("file"), session));
			} else if (parts.length == 4 && "download".equals(parts[1])) {
				download = (InputStream) ServiceUtils.callService(context.getBean(parts[2]), parts[2], parts[3], params, json, session);
			} else {
				throw new NoSuchBeanDefinitionException(path);
			}
		} catch (Throwable t) {
			headerCode = classify(t, result);
			download = null;
		} finally {
			SystemLocalClear.clearThreadLocalSession();
		}
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("error_code", headerCode);
		if (session != null && session.isAuthenticated()) {
			response.addCookie(cookie("token", session.getToken()));
			response.addCookie(cookie("expire_time", session.getExpireTime()));
		}
		if (download != null) {
			response.setContentType("application/octet-stream");
			try (InputStream in = download) {
				IOUtils.copy(in, response.getOutputStream());
			}
			return;
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(json.toJson(result).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * An unknown, expired or logged-out token gives no session.
	 */
	private static FrameworkSession sessionOf(String token) {
		try {
			FrameworkSession session = FrameworkSession.getSessionFromSessionId(token);
			return session != null && session.isAuthenticated() ? session : null;
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	private FrameworkSession logon(JSONObject params, HttpServletRequest request) throws ServiceException {
		Map<String, String> extend = null;
		if (params.has("extends")) {
			JSONObject ext = new JSONObject(params.getString("extends"));
			extend = new HashMap<String, String>();
			for (String key : ext.keySet()) {
				extend.put(key, String.valueOf(ext.get(key)));
			}
		}
		return context.getBean(LogonService.class).login(params.optString("userName", null), params.optString("password", null),
				null, request.getServerName(), request.getRemoteAddr(), extend, null);
	}

	private static Map<String, Object> profile(FrameworkSession session) throws NoLogonException {
		if (session == null) {
			throw new NoLogonException();
		}
		Map<String, Object> profile = new LinkedHashMap<String, Object>();
		profile.put("userId", session.getUserId());
		profile.put("expireTime", session.getExpireTime());
		profile.put("permissions", session.getAttribute("session_permission"));
		return profile;
	}

	/**
	 * callService's checks and argument binding, with the uploaded file as the stream in the last
	 * parameter (the params array holds null there).
	 */
	private Object upload(String serviceName, String funcName, String params, Part file, FrameworkSession session)
			throws Exception {
		Object service = context.getBean(serviceName);
		Method method = ServiceUtils.getInvokeMethod(service, funcName);
		if (method == null) {
			throw new MethodNotFoundException();
		}
		if (!ServiceUtils.hasGatewayAnnotation(service) || !ServiceUtils.hasPermission(service, method, "service", logger, session)) {
			throw new PermissionException("没有访问方法的权限:" + serviceName + "." + funcName);
		}
		JSONArray array = new JSONArray(params == null ? "[]" : params);
		Object[] args = Helper.json2ObjectArray(json, array, method, array.length(), session,
				ServiceUtils.getSessionAttributeAnnotationCount(method) > 0, service);
		args[args.length - 1] = file == null ? new ByteArrayInputStream(new byte[0]) : file.getInputStream();
		return method.invoke(service, args);
	}

	/**
	 * Fills result as ControllerExceptionHandler does and returns the error_code header.
	 */
	private static String classify(Throwable ex, ResponseResult result) {
		int code = 110;
		String msg = "后台业务处理遇到未知错误";
		for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof ServiceException) {
				result.setErrorCode(((ServiceException) t).getErrorCode());
				result.setErrorMsg(((ServiceException) t).getErrorMsg());
				return "200";
			}
			if (t instanceof NoLogonException || t instanceof UnauthenticatedException) {
				code = 100; msg = "未登录";
			} else if (t instanceof PermissionException || t instanceof UnauthorizedException) {
				code = 101; msg = "无权访问";
			} else if (t instanceof InvalidSessionException) {
				code = 103; msg = "会话失效";
			} else if (t instanceof NoSuchBeanDefinitionException || t instanceof MethodNotFoundException) {
				code = 104; msg = "请求无对应服务";
			} else if (t instanceof FrameworkJsonException || t instanceof JSONException) {
				code = 109; msg = "请求参数无法转换java对象";
			} else {
				continue;
			}
			break;
		}
		if (code == 110) {
			logger.error("hsdp call failed", ex);
		}
		result.setErrorCode(code);
		result.setErrorMsg(msg);
		return String.valueOf(code);
	}

	private static String cookie(HttpServletRequest request, String name) {
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if (c.getName().equals(name) && !c.getValue().isEmpty()) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	private static Cookie cookie(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		return cookie;
	}
}
