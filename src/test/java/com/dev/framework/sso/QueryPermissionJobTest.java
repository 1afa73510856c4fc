/*
 * Drives QueryPermissionService through a Spring context built once for the class: creating role
 * members, finding a role by system name and the role's users by system id, changing a password
 * and removing a user. start makes a fresh system and logs in its admin, which leaves the session
 * the role service reads. It then saves the one role that both tests add members to. Every login
 * id and role name takes a uid suffix, so tests and runs never land on the same rows.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.RoleService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class QueryPermissionJobTest {

	private static XmlWebApplicationContext context;
	private static com.dev.framework.sso.entity.System system;
	private static Role role;
	private static QueryPermissionService permissions;
	private static UserService users;

	@BeforeClass
	public static void start() throws Exception {
		context = Contexts.start();
		permissions = context.getBean(QueryPermissionService.class);
		users = context.getBean(UserService.class);
		system = SsobFixture.system(context);
		// The admin's login must come before the role is saved, because the session it leaves
		// holds the system the role is placed in.
		SsobFixture.loginAdmin(context, system, "qpadmin-" + SsobFixture.uid());
		role = new Role();
		role.setRoleName("qprole-" + SsobFixture.uid());
		role = context.getBean(RoleService.class).saveOrUpdate(null, role);
	}

	@AfterClass
	public static void stop() {
		// Drops the session that the admin login made current, then closes the context.
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		context.close();
	}

	@Test
	public void membersAreCreatedOnceAndFoundWithTheirRole() {
		String loginId = "qpmember-" + SsobFixture.uid();
		assertEquals(0, permissions.createMember(role.getId(), loginId, "member", "pw"));
		// A second call for the same login id returns 1 instead of 0, and the queries below still
		// find exactly one user in the role.
		assertEquals(1, permissions.createMember(role.getId(), loginId, "other", "pw2"));
		// The role is looked up by system name here, while the user query below takes the system
		// and role ids.
		assertEquals(role.getId(), permissions.queryRoleBySystemAndRole(system.getSysName(), role.getRoleName()).getId());
		assertEquals(1, permissions.queryUserBySystemAndRole(system.getId(), role.getId()).size());
		assertEquals(loginId, permissions.queryUserBySystemAndRole(system.getId(), role.getId()).get(0).getLoginId());
		assertEquals(UserStateEnum.USER_STATE_NORML.getValue(), users.getUserByLoginId(loginId).getUserState());
	}

	@Test
	public void changedPasswordLogsInAndClearsErrorsRemovedUserLosesRoles() throws Exception {
		String loginId = "qppwd-" + SsobFixture.uid();
		permissions.createMember(role.getId(), loginId, "pwd user", "old");
		LogonService logon = context.getBean(LogonService.class);
		try {
			// A wrong password fails with error code 1 and raises the stored error count, which is
			// a string, from "0" to "1".
			logon.login(loginId, "wrong", "0", "localhost", "127.0.0.1", null, null);
			fail("wrong password");
		} catch (ServiceException e) {
			assertEquals(1, e.getErrorCode());
		}
		assertEquals("1", users.getUserByLoginId(loginId).getPwdErrorTime());
		// changePwd sets the count back to "0" and the new password then logs in; the session's
		// user id is the login id.
		permissions.changePwd(loginId, "new");
		assertEquals("0", users.getUserByLoginId(loginId).getPwdErrorTime());
		assertEquals(loginId, logon.login(loginId, "new", "0", "localhost", "127.0.0.1", null, null).getUserId());

		// removeUser returns -1 for a blank id, 1 for an unknown one and 0 once done; the removed
		// user stays, in the forbidden state and with no roles.
		assertEquals(-1, permissions.removeUser(" "));
		assertEquals(1, permissions.removeUser("nobody-" + SsobFixture.uid()));
		assertEquals(1, users.findRoleListByLoginId(loginId).size());
		assertEquals(0, permissions.removeUser(loginId));
		User removed = users.getUserByLoginId(loginId);
		assertEquals(UserStateEnum.USER_STATE_FORBID.getValue(), removed.getUserState());
		assertTrue(users.findRoleListByLoginId(loginId).isEmpty());
	}
}
