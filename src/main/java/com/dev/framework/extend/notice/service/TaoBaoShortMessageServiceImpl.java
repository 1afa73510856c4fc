/*
 * Sends template-based text messages through the Taobao API client. sendSMS reads the app key,
 * secret and request URL from configuration on each call. It fills a send request with the
 * signature, template code, recipient and template variables as JSON, then executes it. The result
 * is "0" when the JSON response body has no "error_response" entry and "1" otherwise. Any thrown
 * exception is logged and also turned into "1" rather than passed back.
 */
package com.dev.framework.extend.notice.service;

import com.dev.framework.core.configure.ConfigureProperties;
import com.google.gson.Gson;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.AlibabaAliqinFcSmsNumSendRequest;
import com.taobao.api.response.AlibabaAliqinFcSmsNumSendResponse;

import java.util.Map;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 淘宝短信接口
 */
@Named("sendSms")
public class TaoBaoShortMessageServiceImpl implements ShortMessageService{
	
	private ConfigureProperties configureProperties = new ConfigureProperties();
	/**
	 * These constants are configuration keys, not values; getConfig looks them up.
	 */
	private static final String _appKey="AppKey";
	private static final String _appSecret="AppSecret";
	private static final String _reqUrl="ReqUrl";

	/*
	 * 短信发送类型
	 * normal:正常短信
	 */
	private static final String  _smsType = "normal";
	
	/*
	 * DefaultTaobaoClient返回的Response中的error字段，若非空，表示错误
	 */
	private static final String _error = "error_response";
	
	private static final String  SUCCESS  = "0";
	
	private static final String  FAIL     = "1";
	
	@Override
	public boolean sendShortMessage(String mobile, String contents) {
		return false;
	}
	
	private  static Log logger=LogFactory.getLog(TaoBaoShortMessageServiceImpl.class);
	
	/**
	 * No default is given here. StringUtils.trim passes a null result through unchanged to the
	 * client constructor.
	 */
	private String getConfig(String key){
		return configureProperties.getProperty(key);
	}

	@Override
	public String sendSMS(String phoneNum,String sign,String templateCode,Map<String,String> param) {
		try{
			String paramString = "";
			
			String appKey = StringUtils.trim(getConfig(_appKey));//阿里分配的appkey及密钥
			String appSecret = StringUtils.trim(getConfig(_appSecret));
			String reqUrl = StringUtils.trim(getConfig(_reqUrl));//请求地址
	
			TaobaoClient client = new DefaultTaobaoClient(reqUrl,
					appKey, appSecret);
			
			AlibabaAliqinFcSmsNumSendRequest request = new AlibabaAliqinFcSmsNumSendRequest();
			if (null != param ){
				Gson gson = new Gson();
				// With a null map, the variables stay an empty string. Otherwise a map such as
				// code=1234 is sent as the JSON text {"code":"1234"}.
				paramString =  gson.toJson(param);
			}
			request.setExtend(""); //公共回传参数
			request.setSmsType(_smsType); //短信类型，传入值请填写normal
			request.setSmsFreeSignName(sign); //短信签名
			request.setSmsParamString(paramString); //短信模板变量，JSON格式{"key":"value"}
			request.setRecNum(phoneNum); //短信接收号码
			request.setSmsTemplateCode(templateCode); //短信模板ID
			AlibabaAliqinFcSmsNumSendResponse response = client.execute(request);
			String res = response.getBody();
			logger.info("发送短信返回: "+res);
			JSONObject json = new JSONObject();
			// A null or blank response body counts as failure.
			if(!StringUtils.isNotBlank(res)){
				return FAIL;
			}
			
			json = new JSONObject(res);
			// optString returns "" when the key is absent, so a body without an error entry counts
			// as success.
			String error = json.optString(_error);
			if (!StringUtils.isNotBlank(error)){
				return SUCCESS;
			}
			
			// The error entry is parsed again as an object to get the sub code and message for the
			// log. If it is not a JSON object, the exception is caught below and "1" is returned.
			json = new JSONObject(error);
			String subMsg = json.optString("sub_msg");
			String subCode = json.optString("sub_code");
			logger.error("短信发送失败，错误代码： " + subCode + "  <====>   " + "错误原因： "+subMsg);
			
			return FAIL;
		}catch(Exception e){
			logger.error("短信发送失败", e);
		}
		return FAIL;
	}
}
