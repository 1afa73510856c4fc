/*
 * Integration tests that call services the way the gateway does: through ServiceUtils.callService,
 * with positional arguments as a JSON array and a FrameworkSession. Each test builds a role
 * holding "service:" rights, creates a member of it, logs that member in, and then checks which
 * calls run and which throw PermissionException or NoLogonException. The Spring context, the
 * fixture and the JSON service are started once per class and shared by every test. Row names
 * carry the fixture's random suffix, so tests don't clash. Later tests check that a system chosen
 * in the session narrows the finders, and that the thread's data source name is cleared after a
 * call fails.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.datasource.DBContextHolder;
import com.dev.framework.core.enums.RequestMethodEnum;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.json.FrameworkJsonService;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.util.ServiceUtils;
import com.dev.framework.sso.dao.GroupRepository;
import com.dev.framework.sso.dao.SysRoleRepository;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class GatewayJobTest {

	/**
	 * One web context for the whole class; it is closed in stop().
	 */
	private static XmlWebApplicationContext context;
	/**
	 * Seeds one system and its administrator; each test creates its own roles and members through
	 * it.
	 */
	private static LoginFixture rows;
	/**
	 * Taken from the context, so it serializes exactly as the service layer expects.
	 */
	private static FrameworkJsonService json;

	@BeforeClass
	public static void start() {
		context = Contexts.start();
		// The fixture saves rows through beans of this context, so the context must be started
		// first.
		rows = new LoginFixture(context);
		json = context.getBean(FrameworkJsonService.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * The arguments go in under the single key "params" as a JSON array, e.g.
	 * "[\"gina-1a2b3c4d\"]" for a one-String method. The bean name serves both to look up the bean
	 * and as the service name.
	 */
	private static Object call(String bean, String method, String params, FrameworkSession session) throws Exception {
		Map<String, String> map = Collections.singletonMap("params", params);
		return ServiceUtils.callService(context.getBean(bean), bean, method, map, json, session);
	}

	/**
	 * Passes only on PermissionException. Any other exception propagates and fails the test, and a
	 * normal return reaches fail().
	 */
	private static void refused(String bean, String method, String params, FrameworkSession session) throws Exception {
		try {
			call(bean, method, params, session);
			fail(bean + "." + method + " should be refused");
		} catch (PermissionException expected) {
		}
	}

	@Test
	public void callerWithTheServiceRightRunsTheMethod() throws Exception {
		// The wildcard after the class name covers every UserService method.
		Role role = rows.role("gw", rows.right("service:UserService.*"));
		String loginId = rows.member(role, "gina");
		FrameworkSession session = rows.login(loginId, LoginFixture.PWD);
		List<Role> roles = (List<Role>) call("userService", "findRoleListByLoginId", "[\"" + loginId + "\"]", session);
		assertEquals(1, roles.size());
		assertEquals(role.getId(), roles.get(0).getId());
	}

	@Test
	public void methodRightAllowsOnlyThatMethod() throws Exception {
		// A single-method right on UserService plus a wildcard right on RoleService, and no right
		// on QueryPermissionService.
		Role role = rows.role("gwm", rows.right("service:UserService.getUserByLoginId"), rows.right("service:RoleService.*"));
		String loginId = rows.member(role, "moe");
		FrameworkSession session = rows.login(loginId, LoginFixture.PWD);
		User user = (User) call("userService", "getUserByLoginId", "[\"" + loginId + "\"]", session);
		assertEquals(loginId, user.getLoginId());
		// Same class, other method: the method right must not widen to the whole class.
		refused("userService", "findRoleListByLoginId", "[\"" + loginId + "\"]", session);
		// No right names this service, so the RoleService wildcard must not leak over to it.
		refused("queryPermissionService", "getAllUsers", "[]", session);
	}

	@Test
	public void forbiddenMethodsAndNonGatewayServicesAreRefused() throws Exception {
		// Wildcards on both the class and the method, so any refusal below comes from something
		// other than missing rights.
		Role role = rows.role("gwall", rows.right("service:*.*"));
		FrameworkSession session = rows.login(rows.member(role, "al"), LoginFixture.PWD);
		// RoleRepository is a @Gateway with @Forbid(findAll): refused even for a caller holding every right
		refused("roleRepository", "findAll", "[]", session);
		// InnerRoleService is no @Gateway
		refused("innerRoleService", "findBySystemAndUsersIn", "[null, []]", session);
		// no logged-in caller
		try {
			// A null session gives NoLogonException, not PermissionException.
			call("userService", "getUserByLoginId", "[\"x\"]", null);
			fail();
		} catch (NoLogonException expected) {
		}
		// the right covers every gateway service
		assertEquals(rows.admin.getId(), ((User) call("userService", "getUserByLoginId", "[\"" + rows.admin.getLoginId() + "\"]", session)).getId());
	}

	/**
	 * A member holding a system role enters the system through the gateway: the session's "system" is
	 * then the one that the role and group finders read.
	 */
	@Test
	public void enteringASystemLimitsRoleAndGroupFindersToIt() throws Exception {
		// Rights on the three services called below; the wildcards ensure no call is refused for
		// lack of a right.
		Role role = rows.role("enter", rows.right("service:SystemService.*"), rows.right("service:RoleService.*"),
				rows.right("service:GroupRepository.*"));
		User member = rows.user(rows.member(role, "enter"));
		// The system role is what lets the member enter rows.system; it is saved directly through
		// its repository.
		SysRole sysRole = new SysRole();
		sysRole.setSystem(rows.system);
		sysRole.getUsers().add(member);
		context.getBean(SysRoleRepository.class).save(sysRole);
		GroupRepository groups = context.getBean(GroupRepository.class);
		Group group = new Group();
		group.setSystem(rows.system);
		group = groups.save(group);
		// A group in a second system; the finder below must not return it.
		Group other = new Group();
		other.setSystem(SsobFixture.system(context));
		groups.save(other);

		FrameworkSession session = rows.login(member.getLoginId(), LoginFixture.PWD);
		// First argument: the system as JSON. Second: json.toJson of a String, so the user list
		// arrives as a JSON string holding "[{\"id\":n}]".
		call("systemService", "updateSystemSession",
				"[" + json.toJson(rows.system) + ", " + json.toJson("[{\"id\":" + member.getId() + "}]") + "]", session);
		List<Long> roles = new ArrayList<>();
		// The single argument is an empty string. Every role returned must belong to rows.system,
		// and the role made above must be among them.
		for (Role r : (List<Role>) call("roleService", "findBySystemEntity", "[\"\"]", session)) {
			assertEquals(rows.system.getId(), r.getSystem().getId());
			roles.add(r.getId());
		}
		assertTrue(roles.contains(role.getId()));
		List<Long> found = new ArrayList<>();
		for (Group g : (List<Group>) call("groupRepository", "findBySystem", "[]", session)) {
			found.add(g.getId());
		}
		// Exact list equality: only the group saved under rows.system may come back, so `other`
		// must be filtered out.
		assertEquals(Arrays.asList(group.getId()), found);
	}

	/** A call whose service method fails leaves no data source name on the caller's thread. */
	@Test
	public void failedCallClearsTheThreadsDataSource() throws Exception {
		// The role only grants AspectDemoService methods; that is enough here because the tests
		// check the thread state after a failure, not rights.
		Role role = rows.role("gwds", rows.right("service:AspectDemoService.*"));
		FrameworkSession session = rows.login(rows.member(role, "dora"), LoginFixture.PWD);
		// Sets the per-class data source property for AspectDemoService. It is cleared in the
		// finally block so other tests never see it.
		java.lang.System.setProperty("datasource.com.dev.framework.service.aspect.AspectDemoService", "other");
		try {
			try {
				// rename with a null first argument fails inside the service; the reflective call
				// wraps that failure in InvocationTargetException.
				call("aspectDemoServiceImpl", "rename", "[null, \"a\"]", session);
				fail();
			} catch (InvocationTargetException expected) {
			}
			// The failed call must have left no data source name on this thread.
			assertNull(DBContextHolder.getDBType());
			try {
				// The same check through the RESTful entry point: no params and GET.
				ServiceUtils.callRestfulService(context.getBean("aspectDemoServiceImpl"), "aspectDemoServiceImpl", "rename",
						new HashMap<String, String>(), RequestMethodEnum.GET, json, session);
				fail();
			} catch (InvocationTargetException expected) {
			}
			assertNull(DBContextHolder.getDBType());
		} finally {
			java.lang.System.clearProperty("datasource.com.dev.framework.service.aspect.AspectDemoService");
		}
	}
}
