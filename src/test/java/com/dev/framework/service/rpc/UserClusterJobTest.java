/*
 * Exports two providers of RpcProbeService on free ports, registers them and a route rule naming
 * router "user" in an in-JVM ZooKeeper, and refers to the service with cluster "user". Each probe
 * answers with the address of the provider that served it, so the test can see where calls go. It
 * first checks by reflection that the reference's directory holds a UserRoute. Then it checks
 * three things with logged-in sessions: a session's calls keep reaching its first provider even
 * when that provider is the busiest, a new session goes to the other provider, and making the
 * first session current again routes back home.
 */
package com.dev.framework.service.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.service.rpc.dubbo.router.UserRoute;
import com.dev.framework.service.util.UserClusterUtils;
import com.dev.framework.sso.LoginFixture;
import com.dev.framework.test.Contexts;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Two providers of one service in ZooKeeper (curator-test), a route rule naming UserRouterFactory's
 * router, and a reference with cluster "user" and SessionFilter.
 */
public class UserClusterJobTest {

	/** Answers its own address (SessionFilter records a session's first provider). */
	static class Node implements RpcProbeService {
		@Override
		public String probe(String text) {
			// The answer is the serving provider's address; the test compares its port suffix with
			// the two exported ports.
			return UserClusterUtils.getServiceLocalAddressString();
		}
	}

	/**
	 * getDeclaredField looks only at the owner's own class, so a field declared in a superclass
	 * throws NoSuchFieldException here.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void sessionsStickToTheirProviderAndNewOnesGoToTheLeastUsed() throws Exception {
		try (TestingServer zk = new TestingServer()) {
			XmlWebApplicationContext context = Contexts.start();
			try {
				// The same URL serves the providers, the reference and the direct registration of
				// the route rule, so all of them share one registry.
				String zkUrl = "zookeeper://" + zk.getConnectString() + "?client=curator";
				RegistryConfig registry = new RegistryConfig(zkUrl);
				int port1 = Dubbos.freePort(), port2 = Dubbos.freePort();
				Dubbos.export(RpcProbeService.class, new Node(), port1, registry, "session");
				Dubbos.export(RpcProbeService.class, new Node(), port2, registry, "session");
				// The route URL goes under category routers, and router=user picks the router
				// extension. With dynamic=false, Dubbo keeps the node after this registry client
				// is gone.
				ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension().getRegistry(URL.valueOf(zkUrl))
						.register(URL.valueOf("route://0.0.0.0/" + RpcProbeService.class.getName()
								+ "?category=routers&router=user&dynamic=false"));
				ReferenceConfig<RpcProbeService> reference = Dubbos.refer(RpcProbeService.class, null, registry, "session");
				// The cluster must be set before get(), which builds the invoker.
				reference.setCluster("user");
				RpcProbeService probe = reference.get();
				boolean routed = false;
				// Walks the private fields reference.invoker and then its directory to read the
				// routers built from the route rule.
				for (Router router : ((AbstractDirectory<?>) field(field(reference, "invoker"), "directory")).getRouters()) {
					routed |= router instanceof UserRoute;
				}
				assertTrue("UserRoute from the route rule", routed);

				LoginFixture rows = new LoginFixture(context);
				// The returned session is kept so it can be made current again after the second
				// login.
				FrameworkSession first = rows.login(rows.admin.getLoginId(), LoginFixture.PWD);
				// This is the session's first call, so the cluster chooses a provider here and the
				// filter records it.
				String home = probe.probe("");
				// providers register the host's address (Dubbo swaps 127.0.0.1 for it)
				assertTrue(home, Arrays.asList(port1, port2).contains(Integer.valueOf(home.substring(home.lastIndexOf(':') + 1))));
				// other sessions make home the most used provider: this session still goes there
				UserClusterUtils.addSessionRelServiceRoute("busy-1", "x", home);
				UserClusterUtils.addSessionRelServiceRoute("busy-2", "x", home);
				// Home now carries three sessions and the other provider none, yet the recorded
				// provider wins.
				assertEquals(home, probe.probe(""));

				// A fresh login with no recorded provider goes to the least used one, which is the
				// one without the busy sessions.
				rows.login(rows.admin.getLoginId(), LoginFixture.PWD);
				String other = probe.probe("");
				assertNotEquals(home, other);
				// The new session's second call stays on the provider its first call reached.
				assertEquals(other, probe.probe(""));

				CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(first);
				assertEquals(home, probe.probe(""));
			} finally {
				// unregister while ZooKeeper still runs
				ProtocolConfig.destroyAll();
				// Closed after destroyAll, still inside the try-with-resources, so ZooKeeper is
				// closed only after both.
				context.close();
			}
		}
	}
}
