/*
 * Builds a new SimpleHttpRequest with default settings on each call.
 */
package com.dev.framework.http.io;

/**
 * HttpRequest factory method
 */
public class HttpRequestFactory {

    public static HttpRequest getDefaultHttpRequest(){
        return new SimpleHttpRequest();
    }
}
