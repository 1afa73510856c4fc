/*
 * Exercises UserService on rows that a LoginFixture makes for this class: creating and editing
 * users, both kinds of password change, assigning roles and what they open, failures reaching the
 * caller, and the recursive user list. Many UserService calls act for whoever rows.login last
 * logged in. newUser therefore logs in as the parent before saveUser, and the new user is placed
 * under that parent. Login ids end in rows.sfx, so using the same name twice within the class
 * repeats a login id, which one test does on purpose.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.MenuTreeRepository;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.MenuTree;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserManager;
import com.dev.framework.sso.entity.UserRole;
import com.dev.framework.sso.enums.UserStateEnum;
import com.dev.framework.sso.enums.userManagerTypeEnum;
import com.dev.framework.sso.service.RoleService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class UserJobTest {

	private static XmlWebApplicationContext context;
	/**
	 * Shared by all tests of the class; it holds the system, its admin and the suffix used in
	 * login ids.
	 */
	private static LoginFixture rows;
	private static UserService users;

	@BeforeClass
	public static void start() {
		context = Contexts.start();
		rows = new LoginFixture(context);
		users = context.getBean(UserService.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/** A user made by the logged-in administrator through saveUser. */
	private static UserManager newUser(String name) throws Exception {
		return newUser(rows.admin.getLoginId(), name);
	}

	/**
	 * Logging in as parent first makes it the current user, so saveUser records it as the new
	 * user's parent, as createUpdateAndChangePassword asserts for the admin.
	 */
	private static UserManager newUser(String parent, String name) throws Exception {
		rows.login(parent, LoginFixture.PWD);
		UserManager um = new UserManager();
		um.setLoginId(name + "-" + rows.sfx);
		um.setPassword(LoginFixture.PWD);
		um.setUserName(name);
		um.setRemark("r1");
		um.setType(userManagerTypeEnum.USER_COMM.getValue());
		return users.saveUser(null, um);
	}

	/** A role opening the menu right, as the administrator's role page saves it (rights, then menu tree). */
	private static Role menuRole(String name, Right menu) throws Exception {
		// The Menu has parent 0, matching the top-level tree rows the role test saves for each
		// menu.
		Role role = rows.role(name, menu);
		Menu m = new Menu(menu.getId(), 0L, menu.getRightName(), menu.getRightContent());
		m.setRoleId(role.getId());
		context.getBean(RoleService.class).saveRoleMenuList(false, rows.system.getId(), role.getId(), Collections.singletonList(m));
		return role;
	}

	/**
	 * Takes ids from Roles, Menus or Rights; any other element fails the Right cast.
	 */
	private static Set<Long> ids(Collection<?> list) {
		Set<Long> result = new HashSet<Long>();
		for (Object o : list) {
			result.add(o instanceof Role ? ((Role) o).getId() : o instanceof Menu ? ((Menu) o).getId() : ((Right) o).getId());
		}
		return result;
	}

	@Test
	public void createUpdateAndChangePassword() throws Exception {
		UserManager um = newUser("ulla");
		User user = rows.user(um.getLoginId());
		// saveUser gives back the stored user's id, and the user has the fixture's system, the
		// admin as parent and the normal state, and logs in with its password.
		assertEquals(user.getId(), um.getUserId());
		assertEquals(rows.system.getId(), user.getSystemId());
		assertEquals(rows.admin.getId(), user.getParentId());
		assertEquals(UserStateEnum.USER_STATE_NORML.getValue(), user.getUserState());
		assertTrue(rows.login(um.getLoginId(), LoginFixture.PWD).isAuthenticated());

		um.setUserName("ulla2");
		um.setRemark("r2");
		um.setType(userManagerTypeEnum.USER_SUPER.getValue());
		users.updateUser(um);
		user = rows.user(um.getLoginId());
		assertEquals("ulla2", user.getUserName());
		assertEquals("r2", user.getRemark());
		assertEquals(userManagerTypeEnum.USER_SUPER.getValue(), user.getType());

		// changePassWord returns 2 for a wrong old password and 1 when no login id is given; the
		// old password still works afterwards.
		assertEquals(2, users.changePassWord("wrong", "secret-2", um.getLoginId()));
		assertEquals(1, users.changePassWord("wrong", "secret-2", null));
		// a failed login counts up; the change of password clears the count
		try {
			rows.login(um.getLoginId(), "wrong");
		} catch (Exception expected) {
		}
		assertEquals("1", rows.user(um.getLoginId()).getPwdErrorTime());
		// With the right old password the call returns 0.
		assertEquals(0, users.changePassWord(LoginFixture.PWD, "secret-2", um.getLoginId()));
		assertEquals("0", rows.user(um.getLoginId()).getPwdErrorTime());
		assertTrue(rows.login(um.getLoginId(), "secret-2").isAuthenticated());

		// the administrator's reset (changePassword) also lifts a lockout
		User reset = new User();
		reset.setLoginId(um.getLoginId());
		reset.setPassword("secret-3");
		try {
			rows.login(um.getLoginId(), "wrong");
		} catch (Exception expected) {
		}
		assertEquals(1, users.changePassword(reset));
		assertEquals("0", rows.user(um.getLoginId()).getPwdErrorTime());
		assertTrue(rows.login(um.getLoginId(), "secret-3").isAuthenticated());
	}

	@Test
	public void assignedRolesGiveMenusAndServiceRights() throws Exception {
		Right menuA = rows.right("menu:usersA");
		Right serviceA = rows.right("service:UserService.*");
		// menuA opens serviceA while menuB opens no service, so only roleA brings a service right.
		rows.menuOpensService(menuA, serviceA);
		Right menuB = rows.right("menu:usersB");
		// Both menus become top-level nodes, with parent 0, of the system's tree.
		for (Right menu : Arrays.asList(menuA, menuB)) {
			MenuTree tree = new MenuTree();
			tree.setMenuId(menu.getId());
			tree.setRightId(0L);
			tree.setSystemId(rows.system.getId());
			context.getBean(MenuTreeRepository.class).save(tree);
		}
		Role roleA = menuRole("ua", menuA);
		Role roleB = menuRole("ub", menuB);
		UserManager um = newUser("uwe");
		Long userId = um.getUserId();

		// Assigning roleA gives the user that role and, through menuA, serviceA.
		users.saveUserRoles(userId, Arrays.asList(roleA.getId()));
		assertEquals(Collections.singleton(roleA.getId()), ids(users.findRoleListByLoginId(um.getLoginId())));
		assertEquals(Collections.singleton(serviceA.getId()), ids(users.findUserServiceList(um.getLoginId())));
		Set<Long> offered = new HashSet<Long>();
		Set<Long> checked = new HashSet<Long>();
		// findUserRoleList offers the system's roles with the assigned ones checked; containsAll
		// allows for further roles in the same system.
		for (UserRole r : users.findUserRoleList(null, userId)) {
			offered.add(r.getRoleId());
			if (r.isChecked()) {
				checked.add(r.getRoleId());
			}
		}
		assertTrue(offered.containsAll(Arrays.asList(roleA.getId(), roleB.getId())));
		assertEquals(Collections.singleton(roleA.getId()), checked);
		// the administrator sees every menu of the system, the user's own checked
		Set<Long> menus = new HashSet<Long>();
		for (Menu m : users.findUserMenuList(null, userId)) {
			menus.add(m.getId());
			assertEquals(m.getId().equals(menuA.getId()), m.isChecked());
		}
		assertEquals(new HashSet<Long>(Arrays.asList(menuA.getId(), menuB.getId())), menus);

		// The user's login puts the contents of both rights into the session's permission list,
		// and findLoginUserMenuList(null) then returns the user's one menu.
		FrameworkSession session = rows.login(um.getLoginId(), LoginFixture.PWD);
		assertEquals(new HashSet<String>(Arrays.asList("menu:usersA", "service:UserService.*")),
				new HashSet<String>((Collection<String>) session.getAttribute("session_permission")));
		assertEquals(Collections.singleton(menuA.getId()), ids(users.findLoginUserMenuList(null)));

		// a new assignment replaces the old roles and menus
		users.saveUserRoles(userId, Arrays.asList(roleB.getId()));
		assertEquals(Collections.singleton(roleB.getId()), ids(users.findRoleListByLoginId(um.getLoginId())));
		assertTrue(users.findUserServiceList(um.getLoginId()).isEmpty());
		// The user logs in again before the menus are read.
		rows.login(um.getLoginId(), LoginFixture.PWD);
		assertEquals(Collections.singleton(menuB.getId()), ids(users.findLoginUserMenuList(null)));
		// An empty list removes all of the user's roles.
		users.saveUserRoles(userId, Collections.<Long>emptyList());
		assertFalse(users.findRoleListByLoginId(um.getLoginId()).iterator().hasNext());
	}

	@Test
	public void failuresReachTheCallerWithTheirCause() throws Exception {
		newUser("dora");
		try {
			// The second newUser repeats dora's login id, and the data exception reaches the test
			// unwrapped.
			newUser("dora");
			fail("duplicate login id");
		} catch (DataIntegrityViolationException expected) {
		}
		try {
			// A UserManager with no user id is refused with IllegalArgumentException, and
			// saveUserRoles with a null id is refused with IllegalStateException.
			users.updateUser(new UserManager());
			fail("no user id");
		} catch (IllegalArgumentException expected) {
		}
		try {
			users.saveUserRoles(null, Arrays.asList(0L));
			fail("no user id");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void recursiveListHoldsEachUserOnce() throws Exception {
		// a user made before the administrator of a new system and placed under it, two levels below it
		String kid = rows.member(rows.role("kr"), "kid");
		User admin = LoginFixture.admin(context, SsobFixture.system(context), "kadmin-" + rows.sfx, LoginFixture.PWD);
		User k = rows.user(kid);
		k.setSystemId(admin.getSystemId());
		k.setParentId(admin.getId());
		context.getBean(UserRepository.class).save(k);
		newUser(newUser(kid, "gc").getLoginId(), "ggc");
		// Logged in as the new admin, findUserList with true lists that admin's users recursively,
		// and each must appear once.
		rows.login(admin.getLoginId(), LoginFixture.PWD);
		List<UserManager> list = users.findUserList(null, null, null, true);
		// admin (its own parent), kid, gc, ggc
		assertEquals(4, list.size());
	}
}
