/*
 * Holds one process-wide Ignite node in a static field, started by init from ignite-config.xml and
 * closed by destroy. The static cache getters read that field, so init must run before them. After
 * destroy the field is null again, and getFrameworkCache or getLockCache then throw
 * NullPointerException.
 */
package com.dev.framework.core.ignite;

import com.dev.framework.core.configure.FrameworkInit;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;

public class IgniteContext implements FrameworkInit {

    private static final String FRAMEWORKCACHE = "frameworkCache";

    private static final String LOCKCACHE = "lockCache";

    private static Ignite ignite;

    @Override
    public void init() {
        // A second init keeps the running node instead of starting another.
        if (ignite == null) {
            ignite = Ignition.start("ignite-config.xml");
        }
    }

    @Override
    public void destroy() {
        if (ignite != null) {
            ignite.close();
            ignite = null;
        }
    }

    public static Ignite getIgnite() {
        return ignite;
    }

    public static IgniteCache<String, String> getFrameworkCache() {
        return getIgnite().getOrCreateCache(FRAMEWORKCACHE);
    }

    public static IgniteCache<String, String> getLockCache() {
        return getIgnite().getOrCreateCache(LOCKCACHE);
    }
}
