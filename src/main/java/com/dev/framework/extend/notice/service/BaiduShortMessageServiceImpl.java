/*
 * Sends a text message as an HTTP GET to a configured endpoint. The phone number and text go in
 * URL-encoded query parameters, and the API key goes in a request header. The request runs as a
 * task on the injected executor, so setTaskExecutor must be called before the first send. The
 * caller gets true at once and learns of failures only from the log. The URL and key are read from
 * configuration when the instance is created.
 */
package com.dev.framework.extend.notice.service;

import com.dev.framework.core.concurrent.TaskExecutor;
import com.dev.framework.core.configure.ConfigureProperties;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 百度短信发送服务
 */
public class BaiduShortMessageServiceImpl implements ShortMessageService {
	private static final String SHORTMESSAGE_HTTPURL = "shortmessage.httpurl";
	private static final String SHORTMESSAGE_APIKEY = "shortmessage.apikey";
	private final static Log log=LogFactory.getLog(BaiduShortMessageServiceImpl.class);
	/**
	 * Properties are read during field initialization, so the URL and key stay fixed for the life
	 * of the instance.
	 */
	private ConfigureProperties configureProperties = 
			new ConfigureProperties();
	//http接口url
	private String httpUrl = configureProperties.getProperty(SHORTMESSAGE_HTTPURL, "http://apis.baidu.com/kingtto_media/106sms/106sms");
	//接口调用密钥
	private String apikey = configureProperties.getProperty(SHORTMESSAGE_APIKEY, "");
	private TaskExecutor taskExecutor;
	@Override
	public boolean sendShortMessage(String mobile, String contents) {
		// The work is queued and the method returns without waiting. An exception inside the task
		// is logged, not passed back to the caller.
		taskExecutor.execute(()->{
		  	BufferedReader reader = null;
	        String result = null;
	        StringBuffer sbf = new StringBuffer();
	        try {
	            // A malformed URL, connection error or non-success status lands in the catch block
	            // below.
	            //拼装参数
	            String httpArg = "mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&content=" + URLEncoder.encode(contents, "UTF-8");
	            String sendUrl = httpUrl + "?" + httpArg;
	            log.info(String.format("短信发送url:%s", sendUrl));
	            URL url = new URL(sendUrl);
	            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            connection.setRequestMethod("GET");
	            // 填入apikey到HTTP header
	            connection.setRequestProperty("apikey", apikey);
	            connection.connect();
	            InputStream is = connection.getInputStream();
	            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	            String strRead = null;
	            // Lines are joined with no separator, so a multi-line response body is logged as
	            // one line.
	            while ((strRead = reader.readLine()) != null) {
	                sbf.append(strRead);
	            }
	            reader.close();
	            result = sbf.toString();
	            log.info(String.format("短信发送返回结果:%s", result));
	        } catch (Exception e) {
	        	log.error("发送短信失败:"+e.getMessage(),e);
	        } finally {
	            // This still closes the reader if reading failed partway. After the explicit close
	            // above, it has no further effect.
	            IOUtils.closeQuietly(reader);
	        }
		});
        // True only means the task was handed to the executor.
        return true;
	}
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	@Override
	public String sendSMS(String phoneNum, String sign, String templateId,
			Map<String, String> param) {
		return null;
	}

}
