/*
 * handleException and the websocket services share one mapping from exceptions to answers.
 * getExceptionResult starts at the thrown exception and walks its cause chain, returning the first
 * link that classify recognises. classify checks groups in a fixed order, and the first match
 * wins. An unrecognised wrapper therefore yields to a recognised cause. If nothing matches, the
 * answer is the unknown-error code.
 */
package com.dev.framework.web.util;

import com.dev.framework.core.bean.ResponseResult;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.json.FrameworkJsonException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.http.core.RequestErrorCode;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ValidationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.session.InvalidSessionException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.NoHandlerFoundException;

import com.google.gson.JsonParseException;

/**
 * Turns exceptions of controller (and websocket) calls into the framework's answer: the error_code
 * header (RequestErrorCode of the HTTP client: 200 when the call itself went through) and a
 * ResponseResult body with the business errorCode/errorMsg. A ServiceException anywhere in the
 * cause chain keeps its own code and message under header 200.
 */
@ControllerAdvice
public class ControllerExceptionHandler {
	private static final Log logger = LogFactory.getLog(ControllerExceptionHandler.class);

	/**
	 * Public constant, so other classes can use the same header name.
	 */
	public static final String HEADER_ERROR_CODE = "error_code";

	/**
	 * Bounds the cause walk, so a longer cycle such as A caused by B caused by A still ends after
	 * 20 links with the unknown result.
	 */
	private static final int MAX_CAUSE_DEPTH = 20;

	/**
	 * Set by injection; handleException needs it to write the body, so the handler works only as a
	 * container-managed bean.
	 */
	@Inject
	private FrameworkJsonService frameworkJsonService = null;

	/**
	 * Answer of a failed call, read by WsMessageService and WsCallServiceService.
	 */
	public static class ExceptionResult {
		/**
		 * Kept as text, ready for setHeader. For a ServiceException it is the success code while
		 * errorCode holds the service's own code.
		 */
		private String headerErrorCode;

		/**
		 * Goes into the ResponseResult body; it equals the header code in every case except
		 * ServiceException.
		 */
		private int errorCode;

		private String errorMsg;

		/**
		 * Leaves the fields unset: null header, errorCode 0 and a null message.
		 */
		public ExceptionResult() {
		}

		public ExceptionResult(String headerErrorCode, int errorCode, String errorMsg) {
			this.headerErrorCode = headerErrorCode;
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}

		public String getHeaderErrorCode() {
			return headerErrorCode;
		}

		public void setHeaderErrorCode(String headerErrorCode) {
			this.headerErrorCode = headerErrorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
	}

	/**
	 * Classifies the exception (following its causes) into header code, error code and message.
	 */
	public ExceptionResult getExceptionResult(Throwable ex) {
		Throwable t = ex;
		// Visits at most MAX_CAUSE_DEPTH links, outermost first. For example, a RuntimeException
		// wrapping a ServiceException is not matched itself, so the walk moves to the cause and
		// returns the ServiceException's code and message.
		for (int i = 0; t != null && i < MAX_CAUSE_DEPTH; i++) {
			ExceptionResult result = classify(t);
			if (result != null) {
				return result;
			}
			// A Throwable whose getCause returns itself would repeat forever, so the walk stops
			// and falls to the unknown result.
			if (t.getCause() == t) {
				break;
			}
			// A null cause ends the loop at the bottom of the chain.
			t = t.getCause();
		}
		// Reached when no link matched or the depth limit was hit; header and body then both carry
		// the unknown code.
		return codeResult(RequestErrorCode.ERROR_CODE_UNKNOWN, "后台业务处理遇到未知错误");
	}

	/**
	 * Returns null for an exception it does not know, so that the caller can try the next cause.
	 */
	private ExceptionResult classify(Throwable t) {
		// Checked first, so a ServiceException always keeps its own code and message.
		if (t instanceof ServiceException) {
			ServiceException se = (ServiceException) t;
			// The header is the success code because the call itself went through; the business
			// failure lives only in errorCode and errorMsg.
			return new ExceptionResult(String.valueOf(RequestErrorCode.ERROR_CODE_SUCCESS), se.getErrorCode(), se.getErrorMsg());
		}
		// The framework and Shiro forms of one condition share a code, as do the pair below.
		if (t instanceof NoLogonException || t instanceof UnauthenticatedException) {
			return codeResult(RequestErrorCode.ERROR_CODE_NOT_LOGON, "未登录");
		}
		if (t instanceof PermissionException || t instanceof UnauthorizedException) {
			return codeResult(RequestErrorCode.ERROR_CODE_NO_ACCESS, "无权访问");
		}
		if (t instanceof InvalidSessionException) {
			return codeResult(RequestErrorCode.ERROR_CODE_SESSION_INVALID, "会话失效");
		}
		// A missing handler, a missing bean and an unsupported HTTP method are all reported as no
		// service for the request.
		if (t instanceof NoHandlerFoundException || t instanceof NoSuchBeanDefinitionException
				|| t instanceof HttpRequestMethodNotSupportedException) {
			return codeResult(RequestErrorCode.ERROR_CODE_NO_SERVICE, "请求无对应服务");
		}
		if (t instanceof MethodArgumentNotValidException || t instanceof BindException
				|| t instanceof ValidationException) {
			return codeResult(RequestErrorCode.ERROR_CODE_PARAM_VALID, "参数验证错误");
		}
		// Both framework and Gson JSON failures, and an unreadable request body, count as
		// parameters that cannot become Java objects.
		if (t instanceof FrameworkJsonException || t instanceof JsonParseException
				|| t instanceof HttpMessageNotReadableException) {
			return codeResult(RequestErrorCode.ERROR_CODE_PARAM_JSON, "请求参数无法转换java对象");
		}
		// Kept apart from the JSON group above, so type and binding failures get their own code.
		if (t instanceof TypeMismatchException || t instanceof ServletRequestBindingException) {
			return codeResult(RequestErrorCode.ERROR_CODE_PARAM, "请求参数类型错误");
		}
		// Only connection and transaction-start failures get the database code. Other data access
		// errors continue down the cause walk and can end as unknown.
		if (t instanceof CannotGetJdbcConnectionException || t instanceof CannotCreateTransactionException
				|| t instanceof DataAccessResourceFailureException) {
			return codeResult(RequestErrorCode.ERROR_CODE_DB, "数据库无法获得连接");
		}
		return null;
	}

	/**
	 * For these codes the header and the body carry the same number; for example, the not-logon
	 * code goes into both.
	 */
	private static ExceptionResult codeResult(int code, String msg) {
		return new ExceptionResult(String.valueOf(code), code, msg);
	}

	/**
	 * Answer of a controller that threw: HTTP status 200, the error_code header, and the
	 * ResponseResult JSON body.
	 */
	@ExceptionHandler(Exception.class)
	public void handleException(Exception ex, HttpServletResponse response) throws IOException {
		ExceptionResult exceptionResult = getExceptionResult(ex);
		// A success header here means a ServiceException, a business outcome logged at info
		// without a stack trace. Every other result is logged as an error with the stack trace.
		if (String.valueOf(RequestErrorCode.ERROR_CODE_SUCCESS).equals(exceptionResult.getHeaderErrorCode())) {
			if (logger.isInfoEnabled())
				logger.info("业务异常:" + exceptionResult.getErrorCode() + " " + exceptionResult.getErrorMsg());
		} else {
			logger.error("请求处理失败:" + ex.getMessage(), ex);
		}
		// The body holds only errorCode and errorMsg; the header code travels separately.
		ResponseResult result = new ResponseResult();
		result.setErrorCode(exceptionResult.getErrorCode());
		result.setErrorMsg(exceptionResult.getErrorMsg());

		// Status is 200 for every exception, so clients learn of failure from the error_code
		// header and the body code.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader(HEADER_ERROR_CODE, exceptionResult.getHeaderErrorCode());
		response.setContentType("application/json;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		// The JSON is written straight to the response and the method returns void, so Spring
		// renders no view.
		response.getWriter().write(frameworkJsonService.toJson(result));
		// Flushing commits the response, sending the status and headers set above; later changes
		// to them take no effect.
		response.getWriter().flush();
	}
}
