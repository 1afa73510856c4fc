/*
 * Keeps a registry of open WebSocket sessions, dispatches each client JSON message and pushes
 * topic messages to subscribed sessions. handleTextMessage parses a RequestMessage and, by its
 * oper, subscribes or unsubscribes comma-separated topics, hands callservice to
 * WsCallServiceService or ignores touch. Each session's topics are held in a set in its
 * attributes. The first subscription to a topic starts one consumer whose callback calls
 * sendMessage, which fans the message out through the task executor to every registered session
 * holding that topic.
 */
package com.dev.framework.web.websocket;

import com.dev.framework.core.concurrent.TaskExecutor;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.http.core.RequestErrorCode;
import com.dev.framework.service.interceptor.WebSocketSubscribeInterceptor;
import com.dev.framework.service.systemService.FrameworkMessageConsumer;
import com.dev.framework.service.systemService.FrameworkMessageService;
import com.dev.framework.web.util.ControllerExceptionHandler;
import com.dev.framework.web.util.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Base64Utils;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Named
@Singleton
public class WsMessageService {
	/**
	 * Static and keyed by session id, so it is shared class-wide; sendMessage walks it for every
	 * published message.
	 */
	private static Map<String, WebSocketSession> sessionMap = new ConcurrentHashMap<String, WebSocketSession>();
	/**
	 * Holds at most one started consumer per topic, shared by all sessions; unsubscribe only
	 * changes the session's own set, so an entry stays here once added.
	 */
	private static Map<String,FrameworkMessageConsumer> consumerMap = new ConcurrentHashMap<String,FrameworkMessageConsumer>();
	/**
	 * Used both as the params key and as the suffix of a per-topic session attribute: topic
	 * "price" stores its encoding under "priceacceptEncoding".
	 */
	private static String ACCEPT_ENCODING = "acceptEncoding";
	private static final Log logger = LogFactory.getLog(WsMessageService.class);
	@Inject
	private FrameworkJsonService frameworkJsonService = null;
    @Inject
    private FrameworkMessageService frameworkMessageService;
    @Inject
	private TaskExecutor taskExecutor = null;
    @Inject
    ApplicationContext context = null;
    @Inject
    private WsCallServiceService wsCallServiceService;
    @Inject
	private ControllerExceptionHandler controllerExceptionHandler;

	public void addSession(WebSocketSession session){
		sessionMap.put(session.getId(), session);
	}
	
	public void delSession(WebSocketSession session){
		sessionMap.remove(session.getId());
	}
	public void subscribe(WebSocketSession session, String topic, String type, Map<String, String> params) throws ServiceException {
		// 验证topic合法性
		if (StringUtils.isEmpty(topic)) {
			throw new ServiceException(3, "订阅主题为空");
		}

		// The interceptor is optional: it is looked up only when the "message.topic.interceptor"
		// property names an existing bean, and a rejection fails with code 4.
		String topicInterceptorName = SystemConfigProperties.getProperty("message.topic.interceptor", "");
		if (StringUtils.isNotEmpty(topicInterceptorName) && context.containsBean(topicInterceptorName)) {
			WebSocketSubscribeInterceptor interceptor = (WebSocketSubscribeInterceptor) context.getBean(topicInterceptorName);
			if (!interceptor.isTopicLegal(topic, type, params)) {
				throw new ServiceException(4, "topic 不合法:" + topic);
			}
		}

		// A topic already in the session's set returns without error and leaves its stored
		// encoding unchanged.
		Set<String> topicList = getTopicList(session);
		if (topicList.contains(topic)) {
			if (logger.isInfoEnabled())
				logger.info(session.getId() + "会话已订阅过:" + topicList);
			return;// 已订阅过
		}
		// The topic is added before the consumer starts, so on a startup failure the catch can
		// take it back out before throwing code 5.
		topicList.add(topic);
		if (params != null && ! StringUtils.isEmpty(params.get(ACCEPT_ENCODING))) {
			session.getAttributes().put(topic + ACCEPT_ENCODING, params.get(ACCEPT_ENCODING));
		}

		if (!consumerMap.containsKey(topic)) {
			// Only the first subscriber to a topic starts a consumer; because its callback sends
			// to every session holding the topic, later subscribers only need to join the set.
			FrameworkMessageConsumer mc = frameworkMessageService.getThreadShareMessageConsumer(topic);
			try {
				mc.startup((callBackTopic, callBackMsg) -> {
					sendMessage(callBackTopic, callBackMsg);
				});
				consumerMap.put(topic, mc);
				if (logger.isInfoEnabled())
					logger.info("主题订阅成功:" + topic);
			} catch (Throwable t) {
				logger.error(topic + " ：主题订阅失败", t);
				topicList.remove(topic);
				throw new ServiceException(5, "主题订阅失败:" + t.getMessage());
			}
			if (logger.isInfoEnabled())
				logger.info("消息订阅成功:" + topic);
		} else if (logger.isInfoEnabled()) {
			logger.info("消息订阅成功:" + topic);
		}
	}

	public void unsubscribe(WebSocketSession session, String topic) {
		Set<String> topicList = getTopicList(session);
		if (topicList.contains(topic)) {
			topicList.remove(topic);
		}
	}

	/**
	 * Each path except callservice and touch ends in one ResponseMessage sent back; exceptions are
	 * mapped through ControllerExceptionHandler into that reply.
	 */
	public void handleTextMessage(WebSocketSession session, String msg) {
		if (logger.isInfoEnabled())
			logger.info("websocket请求参数：" + msg + ",requestIP:" + HttpHelper.getRemoteIP(session));
		ResponseMessage result = new ResponseMessage();
		RequestMessage requestMessage = null;
		try {
			if (! StringUtils.isEmpty(msg)) {
				requestMessage = frameworkJsonService.fromJson(msg, RequestMessage.class);
			}
			if (requestMessage != null) {
				result.setOper(requestMessage.getOper());
				result.setTopic(requestMessage.getTopic());
			}
			// No message or an empty oper gets the parameter-validation header code, and so does
			// any unknown oper further down.
			if (requestMessage == null || StringUtils.isEmpty(requestMessage.getOper())) {
				result.setHeaderErrorCode(RequestErrorCode.ERROR_CODE_PARAM_VALID);
			} else if (RequestMessage.OPER_SUBSCRIBE_LIST.contains(requestMessage.getOper())) {
				String tmptopic = requestMessage.getTopic();
				// One trailing comma is dropped before splitting, so "a,b," gives ["a","b"]; the
				// limit of 1000 caps the pieces, and the last piece keeps any remainder.
				if (tmptopic.endsWith(",")) {
					tmptopic = tmptopic.substring(0, tmptopic.length() - 1);
				}
				String[] topicArr = tmptopic.split(",", 1000);
				// Topics are subscribed one by one; if one throws, the rest are skipped, topics
				// already done stay subscribed and the reply carries the exception's codes.
				for (String topic : topicArr) {
					subscribe(session, topic, "private", requestMessage.getParams());
				}
				result.setErrorCode(RequestErrorCode.ERROR_CODE_BUSINESS_SUCCESS);
				result.setErrorMsg("订阅成功");
			} else if (RequestMessage.OPER_UNSUBSCRIBE_LIST.contains(requestMessage.getOper())) {
				String tmptopic = requestMessage.getTopic();
				if (tmptopic.endsWith(",")) {
					tmptopic = tmptopic.substring(0, tmptopic.length() - 1);
				}
				String[] topicArr = tmptopic.split(",", 1000);
				for (String topic : topicArr) {
					unsubscribe(session, topic);
				}
				result.setErrorCode(RequestErrorCode.ERROR_CODE_BUSINESS_SUCCESS);
				result.setErrorMsg("取消订阅成功");
			} else if ("callservice".equals(requestMessage.getOper())) {
				// callService sends its own reply tagged with the requestId, so nothing more is
				// sent here.
				wsCallServiceService.callService(session, requestMessage);
				return;
			} else if ("touch".equals(requestMessage.getOper())) {
				// A touch gets no reply.
				return;
			} else {
				result.setHeaderErrorCode(RequestErrorCode.ERROR_CODE_PARAM_VALID);
			}
		} catch (Throwable ex) {
			ControllerExceptionHandler.ExceptionResult exceptionResult = controllerExceptionHandler.getExceptionResult(ex);
			logger.error("websocket消息处理失败:" + ex.getMessage(), ex);
			result.setHeaderErrorCode(Integer.parseInt(exceptionResult.getHeaderErrorCode()));
			result.setErrorCode(exceptionResult.getErrorCode());
			result.setErrorMsg(exceptionResult.getErrorMsg());
		}

		try {
			TextMessage resultMessage = new TextMessage(frameworkJsonService.toJson(result).getBytes());
			synchronized (session) { session.sendMessage(resultMessage); } // a session takes one send at a time (pushes run on pool threads)
		} catch (Exception ex) {
			logger.error("websocket消息处理失败:" + ex.getMessage(), ex);
		}

	}

	/**
	 * Only schedules work, one executor task per subscribed session, and each task builds its own
	 * ResponseMessage with oper "subscribe".
	 */
	public void sendMessage(String topic, String data) {
		for (String key : sessionMap.keySet()) {
			WebSocketSession session = sessionMap.get(key);
			if (session == null)
				continue;
			Set<String> topicList = getTopicList(session);
			if (topicList.contains(topic)) {
				if (logger.isDebugEnabled())
					logger.debug("ws session个数:" + sessionMap.size());
				taskExecutor.execute(() -> {
					ResponseMessage result = new ResponseMessage();
					result.setOper("subscribe");
					result.setTopic(topic);
					result.setData(data);
					try {
						// When gzip is accepted for this topic, data is gzipped, Base64-encoded
						// and flagged with dataEncoding "gzip"; otherwise the plain data set above
						// is sent.
						if (isAcceptGzip(session, topic)) {
							String gzipData = Base64Utils.encodeToString(gzipCompress(data.getBytes()));
							result.setDataEncoding("gzip");
							result.setData(gzipData);
						}
						String resultJson = frameworkJsonService.toJson(result);
						if (logger.isDebugEnabled()) {
							logger.debug("给" + session.getId() + "推送消息,运程主机：" +
									HttpHelper.getRemoteIP(session) + ":" + session.getRemoteAddress().getPort());
							logger.debug(resultJson);
						}
						TextMessage resultMessage = new TextMessage(resultJson.getBytes());
						synchronized (session) { session.sendMessage(resultMessage); } // a session takes one send at a time (pushes run on pool threads)
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					if (logger.isDebugEnabled()) logger.debug("推送消息完成");
				});
			}
		}
	}
	
	private static Set<String> getTopicList(WebSocketSession session){
		@SuppressWarnings("unchecked")
		Set<String> list = (Set<String>) session.getAttributes().get("message.topicList");
		// After putIfAbsent the set is read back, so two threads racing here both get whichever
		// set was stored first.
		if (list == null) {
			// a concurrent set, put once: the handler thread and the push threads share it
			session.getAttributes().putIfAbsent("message.topicList", ConcurrentHashMap.<String>newKeySet());
			list = (Set<String>) session.getAttributes().get("message.topicList");
		}
		return list;
	}


	/**
	 * 是否接受gzip压缩
	 * @param session
	 * @param topic
	 * @return boolean
	 */
	private boolean isAcceptGzip(final WebSocketSession session, String topic) {
		boolean flag = false;
		String ae = (String) session.getAttributes().get(topic + ACCEPT_ENCODING);
		// The comparison ignores case; a topic subscribed without acceptEncoding has no attribute
		// and gets plain data.
		if ("gzip".equalsIgnoreCase(ae)) {
			flag = true;
		}
		return flag;
	}

	private byte[] gzipCompress(byte[] payload) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(baos);
		gos.write(payload);
		gos.flush();
		// close writes the gzip trailer, so the bytes are read only after it to get a complete
		// stream.
		gos.close();
		return baos.toByteArray();
	}
}
