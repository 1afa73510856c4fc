/*
 * Sends mobile push notifications through the JPush client, either to one device registration id
 * or to every registered device. Both public methods build the same alert, with the same optional
 * extras, for iOS and Android. They wrap it in a payload for all platforms, with options read from
 * configuration, and send it synchronously. A new client is built from configuration on every
 * call, so changes to the keys or retry count apply on the next send. The returned string is the
 * message id from the send result. Connection failures and rejected requests are logged and
 * rethrown as ServiceException.
 */
package com.dev.framework.extend.notice.service;

import cn.jpush.api.JPushClient;
import cn.jpush.api.common.APIConnectionException;
import cn.jpush.api.common.APIRequestException;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;
import cn.jpush.api.push.model.notification.PlatformNotification;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.exception.ServiceException;

import java.util.Map;

import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * jpush推送接口
 */
@Named
public class FrameworkPushServiceImpl implements FrameworkPushService {
	
	private final static Log log=LogFactory.getLog(FrameworkPushServiceImpl.class);
	
    @Override
    public String sendPushToUser(String registrationId, String alert, Map<String, String> extras) throws ServiceException {
        JPushClient jpushClient = getJPushClient();
        PlatformNotification iosNotification = null;
        PlatformNotification androidNotification = null;
        // A null map is skipped here rather than passed to addExtras.
        if(extras!=null){
        	iosNotification = IosNotification.newBuilder().setAlert(alert).addExtras(extras).build();
        	androidNotification = AndroidNotification.newBuilder().setAlert(alert).addExtras(extras).build();
        }else{
        	iosNotification = IosNotification.newBuilder().setAlert(alert).build();
        	androidNotification = AndroidNotification.newBuilder().setAlert(alert).build();
        }
        // 创建通知
        Notification notification = Notification.newBuilder()
        		.addPlatformNotification(iosNotification)
        		.addPlatformNotification(androidNotification)
        		.build();
        // 创建推送数据
        PushPayload pushPayload = PushPayload.newBuilder()
        		.setPlatform(Platform.all())
                .setAudience(Audience.registrationId(registrationId))
                .setNotification(notification).setOptions(getOptions()).build();
        try {
            return String.valueOf(jpushClient.sendPush(pushPayload).msg_id);
        }catch (APIConnectionException e) {
        	log.error("获取jpush连接失败:"+e.getMessage(),e);
        	// A connection failure carries no server error code, so code 1 is used.
        	throw new ServiceException(1,"获取jpush连接失败:"+e.getMessage());
        }catch (APIRequestException e) {
        	log.error("调用jpush发送接口失败:"+e.getMessage(),e);
        	// The server's own error code and message are passed through to the caller unchanged.
        	throw new ServiceException(e.getErrorCode(),e.getErrorMessage());
        }
    }

    @Override
    public String sendPushToAllUser(String alert, Map<String, String> extras) throws ServiceException {
        JPushClient jpushClient = getJPushClient();
        PlatformNotification iosNotification = null;
        PlatformNotification androidNotification = null;
        if(extras!=null){
        	iosNotification = IosNotification.newBuilder().setAlert(alert).addExtras(extras).build();
        	androidNotification = AndroidNotification.newBuilder().setAlert(alert).addExtras(extras).build();
        }else{
        	iosNotification = IosNotification.newBuilder().setAlert(alert).build();
        	androidNotification = AndroidNotification.newBuilder().setAlert(alert).build();
        }
        // 创建通知
        Notification notification = Notification.newBuilder()
        		.addPlatformNotification(iosNotification)
        		.addPlatformNotification(androidNotification)
        		.build();
        // 创建推送数据
        PushPayload pushPayload = PushPayload.newBuilder()
        		.setPlatform(Platform.all())
                .setAudience(Audience.all())
                .setNotification(notification).setOptions(getOptions()).build();
        try {
            return String.valueOf(jpushClient.sendPush(pushPayload).msg_id);
        }catch (APIConnectionException e1) {
        	log.error("获取jpush连接失败:"+e1.getMessage(),e1);
        	throw new ServiceException(1,"获取jpush连接失败:"+e1.getMessage());
        }catch (APIRequestException e) {
        	log.error("调用jpush发送接口失败:"+e.getMessage(),e);
        	throw new ServiceException(e.getErrorCode(),e.getErrorMessage());
        }
    }
    /**
     * Reads the settings again on each call. Boolean.valueOf gives true only for "true" in any
     * letter case, so any other value, including a typo, selects the development environment.
     */
    private Options getOptions(){
    	//是否使用生产环境，false：开发环境，true：生产环境
        boolean apnsProduction = Boolean.valueOf(SystemConfigProperties.getProperty("jpush.apnsProduction", "false"));
        //存活时间
        long timeToLive = Long.parseLong(SystemConfigProperties.getProperty("jpush.timeToLive", "604800"));
        return Options.newBuilder().setApnsProduction(apnsProduction)
                .setTimeToLive(timeToLive).build();
    }
    private JPushClient getJPushClient(){
    	//从配置中获取masterSecret
        String masterSecret = SystemConfigProperties.getProperty("jpush.masterSecret", "");
        //从配置中获取appKey
        String appKey = SystemConfigProperties.getProperty("jpush.appKey", "");
        //从配置中获取最大尝试次数，默认为3
        int maxRetryTimes = Integer.parseInt(SystemConfigProperties.getProperty("jpush.maxRetryTimes", "3"));
        // A fresh client is built for each send, and nothing is cached between calls.
        return new JPushClient(masterSecret, appKey, maxRetryTimes);
    }
}
