/*
 * Static logging facade over one Commons Logging logger; the d methods log at info level and the e
 * methods log at error level.
 */
package com.dev.framework.http.utils;

import org.apache.commons.logging.LogFactory;

/**
 * Log工具类
 */
public class Log
{
    private static final org.apache.commons.logging.Log log = LogFactory.getLog(Log.class);
    
    public static void d(Object obj)
    {
        // Calls toString directly, so a null argument throws NullPointerException.
        Log.d(obj.toString());
    }
    
    public static void d(String msg)
    {
        log.info(msg);
    }
    
    public static void d(String msg, Throwable e)
    {
        log.info(msg, e);
    }

    public static void e(Object obj)
    {
        Log.e(obj.toString());
    }
    
    public static void e(String msg)
    {
        log.error(msg);
    }
    
    public static void e(String msg, Throwable e)
    {
        log.error(msg, e);
    }
    
}
