package com.dev.framework.core.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type through an anonymous subclass: new FrameworkTypeToken&lt;List&lt;X&gt;&gt;() {}.getType().
 */
public abstract class FrameworkTypeToken<T> {

	private final Type type;

	protected FrameworkTypeToken() {
		// Needs a direct subclass with a concrete type argument. A raw subclass fails the cast to
		// ParameterizedType.
		this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Type getType() {
		return type;
	}
}
