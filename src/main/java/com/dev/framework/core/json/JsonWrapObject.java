/*
 * Envelope written by JsonSerializer: the runtime class name, the sampled generic argument class
 * names and the object's own JSON text, which deserialize turns back into a typed value.
 */
package com.dev.framework.core.json;

import java.util.List;

public class JsonWrapObject {
	private String rawType;
	private List<String> actualTypeArguments;
	private String data;

	public String getRawType() {
		return rawType;
	}

	public void setRawType(String rawType) {
		this.rawType = rawType;
	}

	public List<String> getActualTypeArguments() {
		return actualTypeArguments;
	}

	public void setActualTypeArguments(List<String> actualTypeArguments) {
		this.actualTypeArguments = actualTypeArguments;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
