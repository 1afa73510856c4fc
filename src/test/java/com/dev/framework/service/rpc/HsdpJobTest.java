/*
 * Starts the shared context with a 5-second session timeout. It creates a role granting
 * UserService, RpcProbeService and RpcFileService rights, plus a member holding that role, and
 * starts HsdpPlatformServer on a port the OS picks. Tests reach that server two ways. One is Dubbo
 * references over the hsdpHttp protocol, with the member's login id and password in the url. The
 * other is the HTTP client from RequestFactory, configured with the server's domain and the
 * project hsdp. They cover logging in again after a remote session ends, a backup address,
 * passwords with URL-special characters, upload, download, logout and a missing right.
 */
package com.dev.framework.service.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.rpc.RpcException;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.http.RequestFactory;
import com.dev.framework.http.bean.Config;
import com.dev.framework.http.bean.Context;
import com.dev.framework.http.bean.Session;
import com.dev.framework.http.core.RemoteRequestException;
import com.dev.framework.http.permission.Permission;
import com.dev.framework.http.service.Service;
import com.dev.framework.sso.LoginFixture;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import hsdp.HsdpPlatformServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * hsdpHttp Dubbo references and the 005 HTTP client against the platform stand-in
 * (hsdp.HsdpPlatformServer) on this JVM's start context.
 */
public class HsdpJobTest {

	private static XmlWebApplicationContext context;
	private static HsdpPlatformServer platform;
	private static String user;
	private static Role role;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// remote sessions end 5 s after their last call
		System.setProperty("session.timeout", "5000");
		// Starts after session.timeout is set. The re-login test's 6.5-second sleep runs past
		// those 5000 ms.
		context = Contexts.start();
		LoginFixture rows = new LoginFixture(context);
		role = rows.role("hsdp", rows.right("service:UserService.*"), rows.right("service:RpcProbeService.*"),
				rows.right("service:RpcFileService.*"));
		user = rows.member(role, "hsdp");
		platform = new HsdpPlatformServer(context, "hsdp");
		// Starting on port 0 lets the server choose, so the real port is read back afterwards.
		platform.start(0);
		port = platform.getPort();
	}

	@AfterClass
	public static void stop() {
		platform.stop();
		context.close();
	}

	private static <T> T refer(Class<T> type, String address, String query) {
		return Dubbos.refer(type, "hsdpHttp://" + user + ":" + LoginFixture.PWD + "@" + address + "/hsdp" + query, null, null).get();
	}

	@Test
	public void referenceLogsInAgainAfterTheRemoteSessionEndedAndGetsBusinessErrors() throws Exception {
		UserService users = refer(UserService.class, "127.0.0.1:" + port, "");
		assertEquals(user, users.getUserByLoginId(user).getLoginId());
		// 6.5 seconds without a call outlasts the 5-second timeout. The next call can only succeed
		// if the reference logs in again.
		Thread.sleep(6500);
		assertEquals(user, users.getUserByLoginId(user).getLoginId());
		try {
			users.findRoleListByLoginId("nobody-" + UUID.randomUUID());
			fail();
		} catch (ServiceException e) {
			// The unknown login id raises a ServiceException on the serving side, and its code 1
			// arrives unchanged through the reference.
			assertEquals(1, e.getErrorCode());
		}
	}

	@Test
	public void backupUrlOfExtUrlPropertieTakesCallsNamingItWhileTheFirstAddressIsDown() throws Exception {
		System.setProperty("hsdp.backup", "hsdpHttp://" + user + ":" + LoginFixture.PWD + "@localhost:" + port + "/hsdp");
		// The first address is a free port that nothing listens on, so calls have to use the url
		// held in the hsdp.backup system property named by extUrlPropertie.
		RpcProbeService probe = refer(RpcProbeService.class, "127.0.0.1:" + Dubbos.freePort(), "?extUrlPropertie=hsdp.backup");
		// The result confirms the member's session, and the trailing null shows that probe.in was
		// never set.
		assertEquals(user + "|localhost:" + port + "|null", probe.probe("localhost:" + port));
		try {
			// A call whose argument does not name the backup address fails with RpcException.
			probe.probe("x");
			fail();
		} catch (RpcException down) {
		}
	}

	@Test
	public void httpClientLogsOnWithAmpersandPlusAndPercentInThePassword() throws Exception {
		String loginId = "hsdp-amp-" + UUID.randomUUID().toString().substring(0, 8);
		// The member is created with a password containing &, + and %25. The client must send it
		// so the server sees it literally, and error code 0 means the logon succeeded.
		context.getBean(QueryPermissionService.class).createMember(role.getId(), loginId, "amp", "a&b+c%25d");
		Context client = new Context();
		client.setConfig(new Config());
		client.getConfig().setDomain("http://127.0.0.1:" + port);
		client.getConfig().setProject("hsdp");
		assertEquals(0, RequestFactory.getPermissionRequest(client).logon(loginId, "a&b+c%25d").getErrorCode());
	}

	@Test
	public void httpClientLogsOnReadsProfileCallsUploadsDownloadsAndLogsOut() throws Exception {
		Context client = new Context();
		client.setConfig(new Config());
		client.getConfig().setDomain("http://127.0.0.1:" + port);
		client.getConfig().setProject("hsdp");
		client.getConfig().setTimeout(10000);
		Permission permission = RequestFactory.getPermissionRequest(client);
		Service service = RequestFactory.getServiceRequest(client);

		assertEquals(0, permission.logon(user, LoginFixture.PWD).getErrorCode());
		// The profile map carries the userId and the permission strings of the logged-in member.
		Map<?, ?> profile = permission.<Map<?, ?>>getPermission(null, Map.class).getData();
		assertEquals(user, profile.get("userId"));
		assertTrue(((Collection<?>) profile.get("permissions")).contains("service:RpcFileService.*"));
		assertEquals(user, service.<User>request("userService", "getUserByLoginId", Arrays.<Object>asList(user), User.class).getData().getLoginId());

		String name = "f-" + UUID.randomUUID();
		byte[] file = ("content of " + name).getBytes(StandardCharsets.UTF_8);
		// Upload returns "name:size" from RpcFileServiceImpl, so the size is the byte length of
		// the content.
		assertEquals(name + ":" + file.length, service.<String>fileUploadRequest("rpcFileService", "upload",
				new ArrayList<Object>(Arrays.<Object>asList(name, new ByteArrayInputStream(file))), String.class).getData());
		assertArrayEquals(file, IOUtils.toByteArray(service.fileDownloadRequest("rpcFileService", "download", Arrays.<Object>asList(name), null)));

		// The session is kept so its token can be put back after logout.
		Session session = client.getSession();
		assertEquals(0, permission.logout().getErrorCode());
		// the platform no longer knows the token
		client.setSession(session);
		try {
			service.request("userService", "getUserByLoginId", Arrays.<Object>asList(user), User.class);
			fail();
		} catch (RemoteRequestException e) {
			// A call carrying the logged-out token fails with error code 100.
			assertEquals(100, e.getErrorCode());
		}
	}

	@Test
	public void refusedDownloadFailsInsteadOfGivingNoStream() throws Exception {
		// This member holds only UserService rights and lacks any RpcFileService right.
		String other = "hsdpx-" + UUID.randomUUID().toString().substring(0, 8);
		LoginFixture.memberWithRight(context, other, "service:UserService.*");
		// another address of this host, so that its pool logs in as that user
		RpcFileService files = Dubbos.refer(RpcFileService.class, "hsdpHttp://" + other + ":pwd@127.0.0.2:" + port + "/hsdp", null, null).get();
		try {
			// Without the right, download must throw rather than return a null stream.
			files.download("f-" + other);
			fail("no stream and no error");
		} catch (Exception refused) {
			// the right is missing
		}
	}
}
