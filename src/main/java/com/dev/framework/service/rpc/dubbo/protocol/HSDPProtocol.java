/*
 * A consumer-only Dubbo protocol that turns each service reference into an invoker backed by pools
 * of logged-in HTTP contexts for a remote HSDP platform. refer builds a pool for the reference's
 * own address, then more pools for backup URLs taken from a system property and from a named
 * HSDPConfig bean. The pools live in one static map keyed by host:port, shared by every protocol
 * instance and read by same-package code through getConnectionPool. Each pool's factory creates a
 * Context, logs it on with that URL's credentials, and logs it out when the pool destroys it.
 * delDestroyPool later drops pools built from a config that are no longer listed.
 */
package com.dev.framework.service.rpc.dubbo.protocol;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.RpcException;
import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.http.RequestFactory;
import com.dev.framework.http.bean.Config;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseData;
import com.dev.framework.http.core.RemoteRequestException;
import com.dev.framework.http.permission.Permission;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 *
 * 连接远程hsdp平台的协议类
 *
 */
public class HSDPProtocol implements Protocol {

	private static Log logger = LogFactory.getLog(HSDPProtocol.class);

    // hsdp http协议标识
    public static final String HSDP_PROTOCOL_HTTP = "hsdpHttp";

    // hsdp https协议标识
    public static final String HSDP_PROTOCOL_HTTPS = "hsdpHttps";

    // 连接超时时间
    public static final String HSDP_PROTOCOL_TIMEOUT = "timeout";

    // 连接池连接数
    public static final String HSDP_PROTOCOL_POOLSIZE = "poolsize";

    // 多个备用url的配置地址
    public static final String HSDP_PROTOCOL_EXTURLPROPERTIE = "extUrlPropertie";

    // 多个备用url的配置名称
    public static final String HSDP_PROTOCOL_HSDPCONFIG = "hsdpConfig";

	/**
	 * Keyed by URL address (host:port only), so scheme, path and credentials do not take part in
	 * the key.
	 */
	private static Map<String, GenericObjectPool<Context>> poolMap = new ConcurrentHashMap<String, GenericObjectPool<Context>>();

	@Override
	public void destroy() {
	    // Pools are closed and leave the map, so a later refer builds a new one.
	    if (poolMap.keySet().size() > 0) {
	        // Removing while iterating is allowed here because ConcurrentHashMap key-set iterators
	        // are weakly consistent and do not throw ConcurrentModificationException.
	        for (String key : poolMap.keySet()) {
	            poolMap.remove(key).close();
	        }
	    }
	}

	@Override
	public <T> Exporter<T> export(Invoker<T> invoker)
			throws RpcException {
	    // Any attempt to publish a service over hsdpHttp or hsdpHttps fails here.
	    throw new RpcException("this only for consumer, cann't be provider!");
	}

	@Override
	public int getDefaultPort() {
		// Reported to Dubbo as the protocol default; the pools themselves take host and port from
		// the URL address.
		return 80;
	}

	@Override
	public <T> Invoker<T> refer(Class<T> serviceType, URL url)
			throws RpcException {
        logger.info("Service 使用hsdp远程连接协议");
        // Two references to the same host:port share one pool, and the first one's path, user,
        // timeout and pool size win. This primary pool is built as not dynamic, so delDestroyPool
        // never removes it.
        if (!poolMap.containsKey(url.getAddress())) {
            GenericObjectPool<Context> pool = buildGenericObjectPool(getHttpProtocol(url.getProtocol()) , url.getUsername(), url.getPassword(), url.getAddress(), url.getPath()
                    , url.getParameter(HSDP_PROTOCOL_TIMEOUT), url.getParameter(HSDP_PROTOCOL_POOLSIZE), false,null);
            poolMap.put(url.getAddress(), pool);
        }
        boolean extUrlEnabled = false;
        String extUrlPropertie = url.getParameter(HSDP_PROTOCOL_EXTURLPROPERTIE);
        String extUrl = null;
        if (!StringUtils.isEmpty(extUrlPropertie)) {
            extUrl = SystemConfigProperties.getProperty(extUrlPropertie);
        }
        if (!StringUtils.isEmpty(extUrl)) {
            String[] urlArr = extUrl.split(",");
            for (String strUrl : urlArr) {
                addPool(strUrl,false,null);
                extUrlEnabled = true;
            }
        }

        boolean hsdpConfigEnabled = false;
        HSDPConfig hsdpConfig = null;
        String hsdpconfigName = url.getParameter(HSDP_PROTOCOL_HSDPCONFIG);
        // The config bean is looked up by name in the application context. hsdpConfigEnabled
        // becomes true even when its URL list is empty, and pools built from its URLs are marked
        // dynamic.
        if(StringUtils.isNotEmpty(hsdpconfigName) && ApplicationUtils.getContext().containsBean(hsdpconfigName)){
            hsdpConfig = (HSDPConfig)ApplicationUtils.getContext().getBean(hsdpconfigName);
            hsdpConfigEnabled=true;
            List<String> urlList = hsdpConfig.getUrls();
            if (urlList != null && urlList.size() > 0) {
                for (String strUrl : urlList) {
                    addPool(strUrl,true,hsdpConfig);
                    extUrlEnabled = true;
                }
            }
        }
        try {
            // The invoker constructor can throw RemotingException, which is wrapped because refer
            // may only throw RpcException.
            HSDPInvoker<T> hsdpInvoker = new HSDPInvoker<T>(serviceType, url);
            hsdpInvoker.setExtUrlEnabled(extUrlEnabled);
            hsdpInvoker.setHsdpConfigEnabled(hsdpConfigEnabled);
            if (hsdpConfigEnabled) {
                hsdpInvoker.setHsdpConfig(hsdpConfig);
            }
            return hsdpInvoker;
        } catch (RemotingException e) {
            throw new RpcException(e);
        }
	}

    /**
     * Adds a pool only when the address is new. An existing pool keeps its original flags and
     * config, so a static pool for an address is not turned dynamic by a later config entry.
     */
    public static void addPool(String strUrl,boolean isDynamic,HSDPConfig hsdpConfig) {
        URL url = buildUrl(strUrl);
        if (!poolMap.containsKey(url.getAddress())) {
            GenericObjectPool<Context> pool = buildGenericObjectPool(getHttpProtocol(url.getProtocol()) , url.getUsername(), url.getPassword(), url.getAddress(), url.getPath()
                    , url.getParameter(HSDP_PROTOCOL_TIMEOUT), url.getParameter(HSDP_PROTOCOL_POOLSIZE), isDynamic,hsdpConfig);
            poolMap.put(url.getAddress(), pool);
        }
    }


    /**
     * 销毁新配置中已不存在的连接池
     *
     * @param urlList
     *            新配置hsdpconfig列表
     */
    public static void delDestroyPool(List<String> urlList) {
        // Collects the addresses in the new list. Any pool whose address is absent and whose
        // factory is dynamic is closed. Pools from refer's own URL or from the system-property
        // list are never dynamic, so they survive.
        List<String> addressList = new ArrayList<String>();
        for (String strUrl : urlList) {
            URL url = buildUrl(strUrl);
            addressList.add(url.getAddress());
        }
        List<String> delPoolList = new ArrayList<String>();
        for (String key : poolMap.keySet()) {
            if (!addressList.contains(key)) {
                GenericObjectPool<Context> pool = poolMap.get(key);
                // The cast holds because every pool put into poolMap comes from
                // buildGenericObjectPool with a ConnectionFactory.
                ConnectionFactory connectionFactory = (ConnectionFactory) pool.getFactory();
                if (connectionFactory.isDynamic) {
                    delPoolList.add(key);
                    pool.close();
                }
            }
        }
        for (String key : delPoolList) {
            poolMap.remove(key);
        }
    }

    private static URL buildUrl(String strUrl) {
        String protocol = null;
        // Turns the hsdp scheme names into http or https so java.net.URL will parse the string.
        strUrl = strUrl.replaceFirst(HSDPProtocol.HSDP_PROTOCOL_HTTPS, "https");
        strUrl = strUrl.replaceFirst(HSDPProtocol.HSDP_PROTOCOL_HTTP, "http");
        // url中的&可能被转义为&amp;，这里回转一次
        strUrl = strUrl.replaceAll("&amp;", "&");
        java.net.URL javaUrl = null;
        try {
            javaUrl = new java.net.URL(strUrl);
        } catch (MalformedURLException e) {
            // A malformed entry becomes an unchecked exception and aborts refer or addPool.
            throw new RuntimeException(e);
        }
        // The Dubbo URL carries the hsdp protocol name again, so getHttpProtocol can map it back
        // to a scheme prefix.
        protocol = HSDPProtocol.HSDP_PROTOCOL_HTTP;
        if (javaUrl.getProtocol().equals("https")) {
            protocol = HSDPProtocol.HSDP_PROTOCOL_HTTPS;
        }
        String username = null;
        String password = null;
        // Credentials are set only from "user:pass" with exactly two parts. "user", "user:" (split
        // yields one part) or "a:b:c" leave both null, which means anonymous access.
        if (javaUrl.getUserInfo() != null && javaUrl.getUserInfo().indexOf(":") != -1) {
            String[] tmpArr = javaUrl.getUserInfo().split(":");
            if (tmpArr != null && tmpArr.length == 2) {
                username = tmpArr[0];
                password = tmpArr[1];
            }
        }
        String host = javaUrl.getHost();
        int port = javaUrl.getPort();
        String path = javaUrl.getPath();
        // Strips the leading slash so "/proj" becomes the project name "proj". The regex "\\\\"
        // matches and removes one backslash.
        if (path != null) {
            path = path.replaceFirst("/", "");
            path = path.replaceFirst("\\\\", "");
        }
        Map<String, String> parameters = new HashMap<String, String>();
        // Keeps each "key=value" pair, which is how timeout and poolsize arrive. "key" or
        // "key=a=b" are dropped.
        if (!StringUtils.isEmpty(javaUrl.getQuery())) {
            String[] tmpParamArr = javaUrl.getQuery().split("&");
            for (String tmpParam : tmpParamArr) {
                String[] pArr = tmpParam.split("=");
                if (pArr.length == 2) {
                    parameters.put(pArr[0], pArr[1]);
                }
            }
        }
        return new URL(protocol, username, password, host, port, path, parameters);
    }

    private static String getHttpProtocol(String hsdpProtocol) {
        String httpProtocol = "http://";
        if (hsdpProtocol.equals(HSDP_PROTOCOL_HTTPS)) {
            httpProtocol = "https://";
        }
        return httpProtocol;
    }

    private static GenericObjectPool<Context> buildGenericObjectPool(String httpProtocol , String userName, String pwd
            , String address, String project, String timeoutStr, String poolsizeStr, boolean isDynamic,HSDPConfig hsdpConfig) {
        Config config = new Config();
        config.setDomain(httpProtocol + address);
        config.setProject(project);

        // The timeout is given in seconds and stored in milliseconds: "5" gives 5000. Blank, zero
        // or negative values keep 30000, and non-numeric text throws NumberFormatException.
        int timeout = 30000;
        if (!StringUtils.isBlank(timeoutStr) && Integer.parseInt(timeoutStr) > 0) {
            timeout = Integer.parseInt(timeoutStr) * 1000;
        }
        config.setTimeout(timeout);

        if (StringUtils.isBlank(userName)) {
            logger.info("hsdp 远程连接未配置用户，只能使用匿名访问服务");
        }

        // Blank or non-positive values keep 10 pooled contexts. Non-numeric text throws
        // NumberFormatException.
        int poolsize = 10;
        if (!StringUtils.isBlank(poolsizeStr) && Integer.parseInt(poolsizeStr) > 0) {
            poolsize = Integer.parseInt(poolsizeStr);
        }
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(poolsize);
        // With the cap reached, borrowers wait for a context to be returned instead of failing at
        // once. Unlimited maxIdle keeps returned contexts pooled rather than destroying them,
        // which would log them out.
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setMaxIdle(Integer.MAX_VALUE);
        return new GenericObjectPool<Context>(new ConnectionFactory(config , userName , pwd , isDynamic , hsdpConfig) , poolConfig);
    }

    /**
     * Holds one pool's settings; the single Config object is set on every Context this pool
     * creates. login may replace userName and pwd, and the new pair then applies to all later
     * creates.
     */
    static class ConnectionFactory extends BasePooledObjectFactory<Context> {
        private Config config = null;
        private String userName = null;
        private String pwd = null;
        private boolean isDynamic = false;
        private HSDPConfig hsdpConfig = null;

        public ConnectionFactory(Config config , String userName , String pwd , boolean isDynamic , HSDPConfig hsdpConfig) {
            this.config = config;
            this.userName = userName;
            this.pwd = pwd;
            this.isDynamic = isDynamic;
            this.hsdpConfig = hsdpConfig;
        }

        @Override
        public Context create() throws Exception {
            Context context = new Context();
            context.setConfig(config);
            // A context enters the pool only after logon, so a failed login makes the borrow fail
            // with RpcException.
            this.login(context);
            return context;
        }

        @Override
        public PooledObject<Context> wrap(Context context) {
            return new DefaultPooledObject<Context>(context);
        }

        @Override
        public void destroyObject(PooledObject<Context> obj) {
            // Logout errors are only logged, so clearing or closing the pool goes on for the other
            // contexts.
            try {
                Context context = obj.getObject();
                Permission permission = RequestFactory.getPermissionRequest(context);
                permission.logout();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        /**
         * A blank user name skips logon entirely and leaves the context anonymous. A transport
         * failure becomes RpcException naming the user.
         */
        public void login(Context context) {
            if (!StringUtils.isBlank(userName)) {
                ResponseData<?> result = null;
                Permission permission = RequestFactory.getPermissionRequest(context);
                try {
                    result = permission.logon(userName,pwd);
                } catch (RemoteRequestException e) {
                    throw new RpcException("远程登录异常："+ userName);
                }
                // 动态配置下登录返回错误码1时，改用配置中同一地址的账号重新登录
                if(isDynamic() && 1 == result.getErrorCode())  {
                    List<String> urlList = hsdpConfig.getUrls();
                    if (urlList != null && urlList.size() > 0) {
                        for (String strUrl : urlList) {
                            URL url = buildUrl(strUrl);
                            if(config.getDomain().endsWith(url.getAddress())){
                                if(!(userName.equals(url.getUsername())&&pwd.equals(url.getPassword()))){
                                    userName = url.getUsername();
                                    pwd = url.getPassword();

                                    try {
                                        result = permission.logon(userName,pwd);
                                    } catch (RemoteRequestException e) {
                                        throw new RpcException("远程登录异常："+ userName);
                                    }
                                    break;

                                }
                            }

                        }

                    }

                }


                // Zero is success. Any other code, including a 1 left after the retry, fails the
                // login with the code and message.
                if(result.getErrorCode() != 0) {
                    throw new RpcException("远程登录异常："+userName+","+result.getErrorCode()+" "+result.getErrorMsg());
                }

            }

        }

        /**
         * Read by login; delDestroyPool reads the field directly.
         */
        public boolean isDynamic() {
            return isDynamic;
        }
    }

    /**
     * Returns null for an address with no pool, for example after destroy or after delDestroyPool
     * removed it.
     */
    static GenericObjectPool<Context> getConnectionPool(String address) {
		return poolMap.get(address);
	}
}
