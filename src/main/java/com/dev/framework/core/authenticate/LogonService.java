package com.dev.framework.core.authenticate;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.FrameworkSession;

import java.util.Map;

/**
 * 登陆接口
 * @describe 此登陆接口是和shiro登陆服务相绑定的
 */
public interface LogonService {

	/**
     * 登陆接口
     * @param usr 用户名
     * @param pwd 密码
     * @param type 登陆类型
     * @param host 域名
     * @param ip ip地址
     * @param params 其他参数
     * @param captcha 验证码
     * @return Session
     * @throws ServiceException 业务异常,在应用系统之中应该被捕获,并进行信息获取.
     */
	public FrameworkSession login(String usr,String pwd,String type,String host,String ip,Map<String,String> params,String captcha) throws ServiceException;
}
