/*
 * A hand-built ParameterizedType for generic types known only at run time. Its equality and hash
 * depend on raw type, type arguments and owner, so it can equal another ParameterizedType
 * implementation describing the same type.
 */
package com.dev.framework.core.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A generic type built at run time, e.g. List&lt;User&gt; from its raw type and type arguments.
 */
public class ParameterizedTypeImpl implements ParameterizedType {

	private final Type[] actualTypeArguments;

	private final Type ownerType;

	private final Type rawType;

	public ParameterizedTypeImpl(Type[] actualTypeArguments, Type ownerType, Type rawType) {
		this.actualTypeArguments = actualTypeArguments;
		this.ownerType = ownerType;
		this.rawType = rawType;
	}

	@Override
	public Type[] getActualTypeArguments() {
		// Returns a copy, so changing the returned array leaves this type unchanged.
		return actualTypeArguments.clone();
	}

	@Override
	public Type getRawType() {
		return rawType;
	}

	@Override
	public Type getOwnerType() {
		return ownerType;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any ParameterizedType implementation, not just this class.
		if (!(o instanceof ParameterizedType)) {
			return false;
		}
		ParameterizedType other = (ParameterizedType) o;
		return rawType.equals(other.getRawType()) && Arrays.equals(actualTypeArguments, other.getActualTypeArguments())
				&& (ownerType == null ? other.getOwnerType() == null : ownerType.equals(other.getOwnerType()));
	}

	@Override
	public int hashCode() {
		// rawType must not be null, since both equals and hashCode call methods on it; a null
		// owner adds 0 to the hash.
		return Arrays.hashCode(actualTypeArguments) ^ rawType.hashCode() ^ (ownerType == null ? 0 : ownerType.hashCode());
	}
}
