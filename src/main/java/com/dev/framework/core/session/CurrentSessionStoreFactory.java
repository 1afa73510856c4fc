package com.dev.framework.core.session;

import java.util.function.Supplier;

/**
 * Hands out the store of the current session; SessionStoreFilter may set how the store is made.
 */
public class CurrentSessionStoreFactory {

	/**
	 * This is the default when no filter sets a supplier.
	 */
	private static Supplier<CurrentSessionStore> currentSessionStoreSupplier = ThreadLocalSessionStore::new;

	public static CurrentSessionStore getCurrentSessionStore() {
		// The supplier runs on every call, so the default gives a new ThreadLocalSessionStore each
		// time.
		return currentSessionStoreSupplier.get();
	}

	public static void setCurrentSessionStoreSupplier(Supplier<CurrentSessionStore> supplier) {
		currentSessionStoreSupplier = supplier;
	}
}
