/*
 * Appends URL-encoded query parameters to a base URI; parameters are gathered in a map and joined
 * only when build is called.
 */
package com.dev.framework.http.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UriBuilder
{
    private String baseUri;
    
    private Map<String, String> queryParameter = new HashMap<String, String>();
    
    public UriBuilder()
    {
    }
    
    public UriBuilder(String baseUri)
    {
        this.baseUri = baseUri;
    }
    
    public String getBaseUri()
    {
        return baseUri;
    }
    
    public void setBaseUri(String baseUri)
    {
        this.baseUri = baseUri;
    }
    
    public void appendQueryParameter(String key, String value)
    {
        // A repeated key replaces the earlier value.
        queryParameter.put(key, value);
    }
    
    public String build()
    {
        // baseUri must be set first; a null base makes this constructor throw.
        StringBuilder sb = new StringBuilder(baseUri);
        
        boolean existsParam = false;
        // If the base already has a query, the first added pair is joined with &, e.g. /a?x=1 plus
        // q=b c gives /a?x=1&q=b+c.
        if (baseUri.indexOf("?") >= 0)
        {
            existsParam = true;
        }
        
        try
        {
            // Pairs come out in HashMap order, not insertion order; keys are not encoded, and a
            // null value fails in URLEncoder.
            for (String key : queryParameter.keySet())
            {
                String value = URLEncoder.encode(queryParameter.get(key), "UTF-8");
                if (!existsParam)
                {
                    sb.append("?").append(key).append("=").append(value);
                    
                    existsParam = true;
                }
                else
                {
                    sb.append("&").append(key).append("=").append(value);
                }
            }
        }
        catch (UnsupportedEncodingException uee) { throw new RuntimeException(uee); }
        
        return sb.toString();
    }
}
