/*
 * Static device and version lookups that return fixed values: an empty string for the version name
 * and UUID, and -1 for the version code.
 */
package com.dev.framework.http.utils;

import com.dev.framework.http.bean.Context;

/**
 * 获取设备
 */
public class Device
{
    
    /**
     * 得到应用版本名称
     */
    public static String getVersionName(Context context)
    {
        return "";
    }
    
    /**
     * 得到应用版本号
     */
    public static int getVersionCode(Context context)
    {
        return -1;
    }
    
    /**
     * 取得工具UUID
     */
    public static String getUUID(Context context)
    {
        return "";
    }
}
