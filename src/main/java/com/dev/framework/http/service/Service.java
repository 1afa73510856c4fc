/*
 * Calls remote service functions by building /service, /upload or /download paths from a service
 * name and a function name, each through a fresh synchronous RemoteRequest. List arguments are
 * serialized to one JSON array, while map arguments are sent as separate parameters with JSON
 * values. Results pass through buildResponseData, except downloads, which return the raw stream.
 */
package com.dev.framework.http.service;

import com.dev.framework.http.RequestBase;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseData;
import com.dev.framework.http.bean.ResponseResult;
import com.dev.framework.http.core.HttpMethod;
import com.dev.framework.http.core.RemoteRequest;
import com.dev.framework.http.core.RemoteRequestException;
import com.dev.framework.http.core.RemoteRequestFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public final class Service extends RequestBase
{
    
    public Service(Context context)
    {
        super(context);
    }
    
    public <T> ResponseData<T> request(final String serviceName, final String funcName,
        final List<Object> funcParams, Type type)
        throws RemoteRequestException, UnsupportedEncodingException
    {
        
        String url = "/service/" + serviceName + "/" + funcName;
        
        String funcParamsJson = mGson.toJson(funcParams);
        
        // The JSON array is URL-encoded into a form body, e.g. [1,"x"] becomes
        // params=%5B1%2C%22x%22%5D.
        String params = "params=" + URLEncoder.encode(funcParamsJson, "UTF-8");
        
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        remoteRequest.setStringContent(params);
        
        ResponseResult rspResult = remoteRequest.request(url, HttpMethod.POST);
        
        return buildResponseData(rspResult, type);
    }
    
    public <T> ResponseData<T> request(String serviceName, String funcName,
        Map<String, Object> funcParams, Type type)
        throws RemoteRequestException
    {
        
        String url = "/service/" + serviceName + "/" + funcName;
        
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        // funcParams must not be null here, since entrySet is called on it unguarded; an empty map
        // posts with no parameters.
        for (Map.Entry<String, Object> entry : funcParams.entrySet())
        {
            String valJson = mGson.toJson(entry.getValue());
            remoteRequest.addRequestParam(entry.getKey(), valJson);
        }
        
        ResponseResult rspResult = remoteRequest.request(url, HttpMethod.POST);
        
        return buildResponseData(rspResult, type);
    }
    
    public <T> ResponseData<T> fileUploadRequest(final String serviceName, final String funcName,
        final List<Object> funcParams, Type type)
        throws RemoteRequestException, UnsupportedEncodingException
    {
        
        String url = "/upload/" + serviceName + "/" + funcName;
        
        // the last parameter is the file stream; it is sent separately from the JSON params
        InputStream in = (InputStream)funcParams.get(funcParams.size() - 1);
        // This overwrites the caller's list in place, so after the call its last slot is null; the
        // list must be non-empty and end with an InputStream, or the index and cast fail.
        funcParams.set(funcParams.size() - 1, null);
        // The stream's slot is serialized as null, e.g. ["a", stream] yields ["a",null].
        String funcParamsJson = mGson.toJson(funcParams);
        
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        
        remoteRequest.addRequestParam("params", funcParamsJson);
        remoteRequest.addRequestParam("file", in);
        
        ResponseResult rspResult = remoteRequest.request(url, HttpMethod.POST);
        
        return buildResponseData(rspResult, type);
    }
    
    public InputStream fileDownloadRequest(final String serviceName, final String funcName,
        final List<Object> funcParams, Type type)
        throws RemoteRequestException, UnsupportedEncodingException
    {
        
        String url = "/download/" + serviceName + "/" + funcName;
        
        String funcParamsJson = mGson.toJson(funcParams);
        
        RemoteRequest<Object> remoteRequest = RemoteRequestFactory.syncRequest(mContext);
        
        remoteRequest.addRequestParam("params", funcParamsJson);
        
        // Unlike the other calls, the parameters are sent with a GET and the result is the
        // downloaded stream, not ResponseData.
        return remoteRequest.download(url, HttpMethod.GET, null);
    }
}
