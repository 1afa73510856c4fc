/*
 * A Spring text WebSocket handler that passes each text frame's payload to WsMessageService and
 * keeps that service's session registry in step with connections opening and closing.
 */
package com.dev.framework.web.websocket;

import com.dev.framework.web.util.HttpHelper;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Named
@Singleton
public class WsMessageHandler extends TextWebSocketHandler {
	private static final Log logger = LogFactory.getLog(WsMessageHandler.class);
	@Inject
	private WsMessageService messageService;
	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		messageService.handleTextMessage(session, message.getPayload());
	}  
	@Override  
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {  
		super.afterConnectionEstablished(session);
		if(logger.isInfoEnabled())logger.info("websocket新增连接,wssessionid:" + session.getId() + ",requestIP:" + HttpHelper.getRemoteIP(session));
		// Registering the session here is what makes it a target for topic pushes in
		// WsMessageService.sendMessage.
		messageService.addSession(session);
    }  
  
    @Override  
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status)  
            throws Exception {
        super.afterConnectionClosed(session, status);
        if(logger.isInfoEnabled())logger.info("websocket关闭连接,wssessionid:" + session.getId() + ",关闭原因:"+status.getCode()+"_"+status.getReason()+",requestIP:" + HttpHelper.getRemoteIP(session));
        // Removing it by id stops later pushes from reaching this session; its subscribed topics
        // live in the session's own attributes.
        messageService.delSession(session);
    }  
}
