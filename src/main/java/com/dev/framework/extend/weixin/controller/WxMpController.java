/*
 * Serves one callback URL per configured account, with the path segment picking the account's
 * objects from WxMpConfigFactory. Unknown appKeys get 404; every other request must pass a
 * signature check built from the account's token. A request carrying echostr is a server
 * verification and gets echostr written back, while any other request has its XML body decrypted
 * when the account is set to encrypt, routed through the account's router, and answered with the
 * router's reply, encrypted the same way.
 */
package com.dev.framework.extend.weixin.controller;

import com.dev.framework.extend.weixin.config.WxMpConfigFactory;
import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;

import java.io.IOException;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpMessageRouter;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.WxMpXmlMessage;
import me.chanjar.weixin.mp.bean.WxMpXmlOutMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Singleton
public class WxMpController {

	private static final Log logger = LogFactory.getLog(WxMpController.class);

	@Autowired
	@Lazy
	private WxMpConfigFactory wxConfigFactory;
	
	/**
	 * GET carries the verification handshake and POST carries messages; both reach this method.
	 */
	@RequestMapping(value = "/weixin_mp/{appKey}", method = {RequestMethod.POST, RequestMethod.GET},
	        produces = "text/plain;charset=UTF-8")
    @ResponseBody
	public void doService(final HttpServletRequest request,
    		final HttpServletResponse response,
    		@PathVariable("appKey")String appKey) throws IOException, AesException {
		// Unknown keys end with 404 and an empty body before any parameter is read.
		if(wxConfigFactory.getWxMpConfigStorage(appKey) == null){
			logger.error("未开启 appkey："+appKey+"公众号的接入");
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return ;
		}
		response.setContentType("text/html;charset=utf-8");
	    response.setStatus(HttpServletResponse.SC_OK);
		final String signature = request.getParameter("signature");
        final String nonce = request.getParameter("nonce");
        final String timestamp = request.getParameter("timestamp");
        // 如果请求参数中有这个字段，则是申请开启开发权限
        final String echostr = request.getParameter("echostr");
        final WxMpInMemoryConfigStorage wxMpConfigStorage = wxConfigFactory.getWxMpConfigStorage(appKey);
        final WxMpService wxMpService = wxConfigFactory.getWxMpService(appKey);
        final WxMpMessageRouter wxMpMessageRouter = wxConfigFactory.getWxMpMessageRouter(appKey);
        // The check combines timestamp, nonce and the account's token; a mismatch returns without
        // writing a body.
        if (!wxMpService.checkSignature(timestamp, nonce, signature)) {
        	logger.error("消息不合法");
        	return;
        }
        if (StringUtils.isNotBlank(echostr)) {
        	if (wxMpService.checkSignature(timestamp, nonce, signature)) {
                // 消息签名正确，说明来源正确
        		response.getWriter().println(echostr);
        	} else {
        		logger.error("appkey："+appKey+"公众号的接入异常");
        		response.getWriter().println("not valid access.");
        	}
        	return;
        }
        // The whole body is read as UTF-8 text before any parsing.
        String xml =  IOUtils.toString(request.getInputStream(), "UTF-8");
        boolean isEncrypt = wxConfigFactory.getWxMpConfig(appKey).isEncrypt();
        WXBizMsgCrypt pc = null;
        if(isEncrypt){
        	try {
        		// Decryption verifies msg_signature, a parameter separate from signature; any
        		// failure here is logged and the request returns with nothing written.
        		pc = new WXBizMsgCrypt(wxMpConfigStorage.getToken(), wxMpConfigStorage.getAesKey(), wxMpConfigStorage.getAppId());
            	xml = pc.decryptMsg(request.getParameter("msg_signature"), timestamp, nonce, xml);
			} catch (Throwable e) {
				logger.error("微信报文解密报错", e);
				return;
			}
        }
        final WxMpXmlMessage inMessage = WxMpXmlMessage.fromXml(xml);
        // route returns null when no rule yields a reply, leaving the body empty.
        final WxMpXmlOutMessage outMessage = wxMpMessageRouter.route(inMessage);
        if (outMessage != null) {
        	String result = outMessage.toXml();
        	if(isEncrypt){
        		// pc is set here, because isEncrypt being true means the constructor in the try
        		// block succeeded; the reply reuses the request's timestamp and nonce.
        		result = pc.encryptMsg(result,timestamp,nonce);
        	}
        	response.getWriter().write(result);
        }
        // Commits the response even when no reply was written.
        response.flushBuffer();
	}
	
}
