/*
 * Adapts a Curator DistributedAtomicLong to the framework's counter interface. Each operation goes
 * to ZooKeeper directly, wraps any checked failure in a RuntimeException, and returns the
 * counter's value after the change.
 */
package com.dev.framework.service.systemService.zookeeper;

import com.dev.framework.service.systemService.FrameworkAtomicLong;

import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;

public class FrameworkAtomicLongImpl implements FrameworkAtomicLong {

	private DistributedAtomicLong atomicLong = null;

	public FrameworkAtomicLongImpl(DistributedAtomicLong atomicLong) {
		this.atomicLong = atomicLong;
	}

	public long incrementAndGet() {
		AtomicValue<Long> av = null;
		try {
			av = atomicLong.increment();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		// An increment that lost every try against other writers wrote nothing.
		if (!av.succeeded()) {
			throw new RuntimeException("increment of the distributed counter did not succeed");
		}
		// postValue is the count after this increment: a stored 41 becomes 42, and 42 is returned.
		return av.postValue();
	}

	public long decrementAndGet() {
		AtomicValue<Long> av = null;
		try {
			av = atomicLong.decrement();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		if (!av.succeeded()) {
			throw new RuntimeException("decrement of the distributed counter did not succeed");
		}
		// As with increment, postValue is the count after the change: a stored 42 gives 41.
		return av.postValue();
	}

	public void set(long newValue) {
		try {
			// forceSet writes the value without comparing it to the current one, so it overwrites
			// concurrent changes instead of retrying.
			atomicLong.forceSet(newValue);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public long get() {
		AtomicValue<Long> av = null;
		try {
			av = atomicLong.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		// For a plain read, postValue holds the value currently stored.
		return av.postValue();
	}

}
