/*
 * Sends logon, logout and profile requests as synchronous remote calls built from the inherited
 * context, and turns each ResponseResult into ResponseData through buildResponseData. Logon posts
 * a URL-encoded form field holding JSON credentials. Logout deletes the server session and then
 * clears stored cookies. Profile lookup sends each given parameter as a JSON-serialized value.
 */
package com.dev.framework.http.permission;

import com.dev.framework.http.RequestBase;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseData;
import com.dev.framework.http.bean.ResponseResult;
import com.dev.framework.http.core.HttpMethod;
import com.dev.framework.http.core.RemoteRequest;
import com.dev.framework.http.core.RemoteRequestException;
import com.dev.framework.http.core.RemoteRequestFactory;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class Permission extends RequestBase
{
    
    public Permission(Context context)
    {
        super(context);
    }
    
    public <T> ResponseData<T> logon(String userName, String pwd)
        throws RemoteRequestException
    {
        // Passing null for isTrader makes the three-argument form send only userName and password.
        return logon(userName, pwd, null);
    }
    
    public <T> ResponseData<T> logon(String userName, String pwd, String isTrader)
        throws RemoteRequestException
    {
        // user name and password are JSON-escaped so they cannot alter the request structure; the JSON
        // is URL-encoded as the form field "params"
        String params = "{userName:" + mGson.toJson(userName) + ",password:" + mGson.toJson(pwd) + "}";
        // A null or empty isTrader keeps the plain credentials; otherwise an "extends" field is
        // added whose value is a string, e.g. isTrader "1" appends "extends":"{isTrader:1}".
        if (isTrader != null && !"".equals(isTrader))
        {
            params =
                "{userName:" + mGson.toJson(userName) + ",password:" + mGson.toJson(pwd) + ",\"extends\":\"{isTrader:"
                    + isTrader + "}\"}";
        }
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        remoteRequest.setStringContent(URLEncodedUtils.format(
            Collections.singletonList(new BasicNameValuePair("params", params)), StandardCharsets.UTF_8));
        remoteRequest.setNoSession(true);
        ResponseResult rspResult = remoteRequest.request("/logon", HttpMethod.POST);
        return buildResponseData(rspResult, null);
    }
    
    public <T> ResponseData<T> logout()
        throws RemoteRequestException
    {
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        ResponseResult rspResult = remoteRequest.request("/logout", HttpMethod.DELETE);
        // Cookies are cleared only after the DELETE returns; if request throws, they stay in
        // place.
        remoteRequest.clearCookies();
        return buildResponseData(rspResult, null);
    }
    
    public <T> ResponseData<T> getPermission(Map<String, Object> params, Type type)
        throws RemoteRequestException
    {
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        if (null != params)
        {
            for (Map.Entry<String, Object> entry : params.entrySet())
            {
                // Values go through Gson, so a String value abc is sent as "abc" with its quotes;
                // a null params map sends no parameters at all.
                String valJson = mGson.toJson(entry.getValue());
                remoteRequest.addRequestParam(entry.getKey(), valJson);
            }
        }
        ResponseResult rspResult = remoteRequest.request("/user/profile", HttpMethod.GET);
        return buildResponseData(rspResult, type);
    }
}
