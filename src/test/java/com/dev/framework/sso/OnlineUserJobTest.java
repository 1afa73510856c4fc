/*
 * Tests online-user records, listing users by type, and the logon log. start() logs in one
 * administrator of a fresh system through SsobFixture, and the first and last tests use its login
 * id. Date ranges use `today` (yyyy-MM-dd) as both bounds to find rows saved during the run, and a
 * range in 2000 to find none. stop() clears the thread's current session before closing the
 * context.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.SysRoleRepository;
import com.dev.framework.sso.entity.LogonLog;
import com.dev.framework.sso.entity.OnlineUser;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.enums.LogonTypeEnum;
import com.dev.framework.sso.service.LoginService;
import com.dev.framework.sso.service.LogonLogService;
import com.dev.framework.sso.service.OnlineUserService;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.sso.util.CommonUtils;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class OnlineUserJobTest {

	private static XmlWebApplicationContext context;
	private static String loginId;
	private static FrameworkSession session;
	/**
	 * Computed once when the class loads.
	 */
	private static String today = CommonUtils.getCurrTime("yyyy-MM-dd");

	@BeforeClass
	public static void start() throws Exception {
		context = Contexts.start();
		loginId = "online-" + SsobFixture.uid();
		session = SsobFixture.loginAdmin(context, SsobFixture.system(context), loginId);
	}

	@AfterClass
	public static void stop() {
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		context.close();
	}

	@Test
	public void onlineUserIsKeptOncePerIpQueriedAndForcedToQuit() throws Exception {
		OnlineUserService online = context.getBean(OnlineUserService.class);
		OnlineUser first = new OnlineUser();
		first.setLoginId(loginId);
		first.setLogIP("127.0.0.1");
		first.setLogTime(CommonUtils.getCurrTime(CommonUtils.date_format));
		// A made-up session id that the second save must replace.
		first.setSessionId("stale");
		first = online.save(first);
		OnlineUser again = new OnlineUser();
		again.setLoginId(loginId);
		again.setLogIP("127.0.0.1");
		again.setSessionId(session.getSessionId());
		// Saving again for the same login id and IP returns the same row id, so the row is updated
		// rather than added.
		assertEquals(first.getId(), online.save(again).getId());

		assertEquals(1, online.queryByLoginId(loginId).size());
		// The update put the live session's id in place of "stale".
		assertEquals(session.getSessionId(), online.queryByLoginId(loginId).get(0).getSessionId());
		assertEquals(1, online.queryAll(loginId, today, today).size());
		assertTrue(online.queryAll(loginId, "2000-01-01", "2000-01-02").isEmpty());

		// quit returns 1 for the one user, deletes the online row and ends the live session, which
		// is no longer found afterwards.
		assertNotNull(FrameworkSession.getSessionFromSessionId(session.getSessionId()));
		assertEquals(1, online.quit(Arrays.asList(loginId)));
		assertTrue(online.queryByLoginId(loginId).isEmpty());
		assertNull(FrameworkSession.getSessionFromSessionId(session.getSessionId()));
	}

	@Test
	public void onlineAdminsAndOperatorsAreListedByType() {
		String adminId = "onadmin-" + SsobFixture.uid();
		String operatorId = "onoper-" + SsobFixture.uid();
		// Two users, each with their own one-right role and the password "pwd".
		LoginFixture.memberWithRight(context, adminId, "service:Online.admin");
		LoginFixture.memberWithRight(context, operatorId, "service:Online.operator");
		// Only adminId gets a system role (with no system set). The assertions expect it listed
		// under type "1" and operatorId under "0".
		SysRole sysRole = new SysRole();
		sysRole.getUsers().add(context.getBean(UserService.class).getUserByLoginId(adminId));
		context.getBean(SysRoleRepository.class).save(sysRole);
		for (String id : Arrays.asList(adminId, operatorId)) {
			OnlineUser user = new OnlineUser();
			user.setLoginId(id);
			user.setLogIP("127.0.0.1");
			// Both are saved as online users before listing.
			context.getBean(OnlineUserService.class).save(user);
		}
		QueryPermissionService permissions = context.getBean(QueryPermissionService.class);
		List<String> admins = loginIds(permissions.getUserByType("1"));
		List<String> operators = loginIds(permissions.getUserByType("0"));
		assertTrue(admins.contains(adminId) && !admins.contains(operatorId));
		assertTrue(operators.contains(operatorId) && !operators.contains(adminId));
	}

	/**
	 * Reduces users to their login ids so the lists can be checked with contains.
	 */
	private static List<String> loginIds(List<User> users) {
		List<String> ids = new ArrayList<>();
		for (User user : users) {
			ids.add(user.getLoginId());
		}
		return ids;
	}

	@Test
	public void logonLogIsQueriedByTimeAndFailedLoginsWriteErrors() throws Exception {
		LogonLogService logs = context.getBean(LogonLogService.class);
		LogonLog ok = new LogonLog();
		ok.setLoginId(loginId);
		ok.setLogType(LogonTypeEnum.LOGON.getValue());
		ok.setLogTime(CommonUtils.getCurrTime(CommonUtils.date_format));
		ok.setLogIP("127.0.0.1");
		ok = logs.save(ok);
		// The single log saved is what getFirstEntity returns for this login id.
		assertEquals(ok.getId(), logs.getFirstEntity(loginId).getId());
		assertEquals(1, logs.queryByCondition(today, today, loginId).size());
		assertTrue(logs.queryByCondition("2000-01-01", "2000-01-02", loginId).isEmpty());

		try {
			context.getBean(LogonService.class).login(loginId, "wrong", "0", "localhost", "127.0.0.1", null, null);
			fail("wrong password");
		} catch (ServiceException e) {
			assertEquals(1, e.getErrorCode());
		}
		assertFalse(context.getBean(LoginService.class).isAuthenticatedUser(loginId, "bad", "0", "127.0.0.2"));
		List<String> errorIps = new ArrayList<>();
		// A null end bound; the assertion expects today's error logs from both IPs.
		for (LogonLog log : logs.queryByCondition(today, null, loginId)) {
			if (LogonTypeEnum.LOGERROR.getValue().equals(log.getLogType())) {
				errorIps.add(log.getLogIP());
			}
		}
		// Sorted because the query's order is not relied on.
		errorIps.sort(null);
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), errorIps);
		// Error logs do not change what getFirstEntity returns.
		assertEquals(ok.getId(), logs.getFirstEntity(loginId).getId());
	}
}
