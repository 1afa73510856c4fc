/*
 * Base for request classes. It keeps the caller's Context and a Gson instance, and turns a
 * framework ResponseResult into a typed ResponseData by copying its error code and message and
 * parsing its data payload to the requested type.
 */
package com.dev.framework.http;

import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.ResponseData;
import com.dev.framework.http.bean.ResponseResult;
import com.dev.framework.http.utils.Log;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * 
 * 类描述：框架请求基类
 */
public class RequestBase {
	protected Context mContext = null;

	protected Gson mGson = null;
	
	public RequestBase(Context context) {
		this.mContext = context;
		// Gson skips static fields, keeps Java field names unchanged as JSON keys and writes null
		// fields, so its output mirrors the bean's instance fields.
		mGson = new GsonBuilder().excludeFieldsWithModifiers(
						Modifier.STATIC).setFieldNamingPolicy(
						FieldNamingPolicy.IDENTITY).serializeNulls().create();
	}
	
	/**
	 * 构建ResponseData从ResponseResult
	 * 
	 * @param rspResult
	 * @param type
	 * @return
	 */
	public <T> ResponseData<T> buildResponseData(ResponseResult rspResult,
			Type type) {
		ResponseData<T> rd = new ResponseData<T>();
		rd.setErrorCode(rspResult.getErrorCode());
		rd.setErrorMsg(rspResult.getErrorMsg());
		T t = null;
		try {
			if (null != rspResult
					&& null != type) {
				// Parsing happens only when a type is given; any parse failure is logged and data
				// stays null, so the result still carries the error code and message.
				t = mGson.fromJson(rspResult.getData(), type);
			}
		} catch (Exception e) {
			Log.e("返回的数据转换错误", e);
		}

		rd.setData(t);

		return rd;
	}
}
