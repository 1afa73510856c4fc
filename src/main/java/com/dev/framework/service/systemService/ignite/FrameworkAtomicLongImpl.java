/*
 * Adapts an Ignite IgniteAtomicLong to the FrameworkAtomicLong interface by passing each call
 * straight through, so the value and its atomicity come from the Ignite cluster, not from this
 * object.
 */
package com.dev.framework.service.systemService.ignite;

import com.dev.framework.service.systemService.FrameworkAtomicLong;

import org.apache.ignite.IgniteAtomicLong;

/**
 * Wraps an Ignite cluster-wide IgniteAtomicLong.
 */
public class FrameworkAtomicLongImpl implements FrameworkAtomicLong {

	/**
	 * Assigned once by the constructor; if that argument is null, every method throws
	 * NullPointerException.
	 */
	private IgniteAtomicLong atomicLong = null;

	public FrameworkAtomicLongImpl(IgniteAtomicLong atomicLong) {
		this.atomicLong = atomicLong;
	}

	public long incrementAndGet() {
		return atomicLong.incrementAndGet();
	}

	public long decrementAndGet() {
		return atomicLong.decrementAndGet();
	}

	public void set(long newValue) {
		// getAndSet writes the value unconditionally
		atomicLong.getAndSet(newValue);
	}

	public long get() {
		return atomicLong.get();
	}

}
