package com.dev.framework.core.cache;

import com.dev.framework.core.json.JsonSerializer;
import com.dev.framework.core.util.ApplicationUtils;

import java.util.Collection;

/**
 * 缓存的编码、组装key工具类
 * 默认使用json
 *
 */
public class CacheUtils {

	/**
	 * Looked up from the application context on first use, with no lock, so two first callers may
	 * both do the lookup.
	 */
	private static JsonSerializer jsonSerializer;

	/**
	 * 获取json序列化和反序列化实现
	 * @return JsonSerializer
	 */
	private static JsonSerializer getJsonSerializer(){
		if(null==jsonSerializer){
			jsonSerializer = ApplicationUtils.getService(JsonSerializer.class);
		}
		return jsonSerializer;
	}

	/**
	 * 判断对象是否为空
	 * @param value 对象
	 * @return 是否为空
	 */
	public static boolean isEmpty(Object value){
		if(null==value){
			return true;
		}
		// Only the exact empty string counts; " ", empty maps and empty arrays are not empty.
		if("".equals(value)){
			return true;
		}
		if(value instanceof Collection<?>){
			Collection<?> c = (Collection<?>)value;
			if(c.size()==0){
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据对象生成相应的key
	 * @param key 对象
	 * @return String key
	 */
	public static String getKeyByObj(Object key){
		String keystr = null;
		// A String key is used as is; every other key is replaced by its JSON text.
		if(key instanceof String){
			keystr = (String)key;
		}else{
			keystr = CacheUtils.encodeToString(key);
		}
		return keystr;
	}

	/**
	 * 编码对象到字符串
	 * @param obj 对象
	 * @return String
	 */
	public static String encodeToString(Object obj){
		return getJsonSerializer().serialize(obj);
	}

	/**
	 * 解码字符串到相应的对象
	 * @param str 字符串
	 * @return Object
	 */
	public static Object decodeToObject(String str){
	    // A null string gives null without touching the serializer.
	    if(str==null){
            return null;
        }
		return getJsonSerializer().deserialize(str);
	}
}
