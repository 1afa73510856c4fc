/*
 * Saves organisation rows through repositories and reads them through the public and Inner*
 * services. start() logs in one administrator of a fresh system; `admins`, the set holding only
 * that user, is the users of the departments, groups and system roles saved here.
 * RoleService.saveOrUpdate needs a logged-in user, and the roles saved here rely on the session
 * that start() leaves current. stop() removes that session. The system tests also check that
 * updateSystemSession admits a system-role holder and refuses a user without one.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.sso.dao.DepartmentRepository;
import com.dev.framework.sso.dao.GroupRepository;
import com.dev.framework.sso.dao.InnerAdminPermissionRepository;
import com.dev.framework.sso.dao.SysRoleRepository;
import com.dev.framework.sso.entity.AdminPermission;
import com.dev.framework.sso.entity.Department;
import com.dev.framework.sso.entity.Group;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.service.DepartmentService;
import com.dev.framework.sso.service.GroupService;
import com.dev.framework.sso.service.InnerAdminPermissionService;
import com.dev.framework.sso.service.InnerDepartmentService;
import com.dev.framework.sso.service.InnerGroupService;
import com.dev.framework.sso.service.InnerRoleService;
import com.dev.framework.sso.service.InnerSysRoleService;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.RoleService;
import com.dev.framework.sso.service.SysRoleService;
import com.dev.framework.sso.service.SystemService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Departments, groups, systems, system roles and admin permissions. No service creates departments, groups, system
 * roles or admin permissions: their repositories make the rows, the services' finders read them.
 */
public class OrganisationJobTest {

	private static XmlWebApplicationContext context;
	/**
	 * The fresh system that every group, role and system role here belongs to.
	 */
	private static com.dev.framework.sso.entity.System system;
	private static User admin;
	private static Set<User> admins;

	@BeforeClass
	public static void start() throws Exception {
		context = Contexts.start();
		system = SsobFixture.system(context);
		String loginId = "orgadmin-" + SsobFixture.uid();
		SsobFixture.loginAdmin(context, system, loginId);
		admin = context.getBean(UserService.class).getUserByLoginId(loginId);
		// The same set instance is handed to several entities below.
		admins = new HashSet<User>(Collections.singleton(admin));
	}

	@AfterClass
	public static void stop() {
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		context.close();
	}

	@Test
	public void departmentsGroupsAndTheirRolesAreFound() throws Exception {
		// The search key that only this test's two departments contain.
		String uid = SsobFixture.uid();
		Department dep = new Department();
		dep.setDepName("dep-" + uid);
		dep.setUsers(admins);
		dep = context.getBean(DepartmentRepository.class).save(dep);
		Department sub = new Department();
		sub.setDepName("sub-dep-" + uid);
		sub.setParentDepartment(dep);
		context.getBean(DepartmentRepository.class).save(sub);
		DepartmentService departments = context.getBean(DepartmentService.class);
		// The exact-name finder returns only the parent, not "sub-dep-".
		assertEquals(Arrays.asList(dep.getId()), depIds(departments.findBydepName(dep.getDepName())));
		assertEquals(new HashSet<Long>(Arrays.asList(dep.getId(), sub.getId())), new HashSet<Long>(depIds(departments.findBydepNameContaining(uid))));
		// A page of size 1 still reports both matches in its total.
		assertEquals(2, departments.findBydepNameContaining(uid, new PageRequest(0, 1)).getTotalElements());
		// Only dep has admins as users; sub has none.
		assertEquals(Arrays.asList(dep.getId()), depIds(context.getBean(InnerDepartmentService.class).findByUsersIn(admins)));

		Group group = new Group();
		group.setSystem(system);
		group.setUsers(admins);
		group.setDepartments(new HashSet<Department>(Collections.singleton(dep)));
		group = context.getBean(GroupRepository.class).save(group);
		// The system is fresh, so this group is its first and only one.
		assertEquals(group.getId(), context.getBean(GroupService.class).findBySystem(system).get(0).getId());
		assertEquals(1, context.getBean(GroupService.class).findBySystem(new PageRequest(0, 5), system).getTotalElements());
		InnerGroupService innerGroups = context.getBean(InnerGroupService.class);
		assertEquals(group.getId(), innerGroups.findBySystemAndUsersIn(system, admins).get(0).getId());
		assertEquals(group.getId(), innerGroups.findBySystemAndDepartmentsIn(system, Arrays.asList(dep)).get(0).getId());

		// a role given to the department and the group, saved by the logged-in admin in its system
		Role role = new Role();
		role.setRoleName("orgrole-" + uid);
		role.setDepartments(new HashSet<Department>(Collections.singleton(dep)));
		role.setGroups(new HashSet<Group>(Collections.singleton(group)));
		role = context.getBean(RoleService.class).saveOrUpdate(null, role);
		InnerRoleService innerRoles = context.getBean(InnerRoleService.class);
		// The role is found through dep and through group, each within the system.
		assertEquals(role.getId(), innerRoles.findBySystemAndDepartmentsIn(system, Arrays.asList(dep)).get(0).getId());
		assertEquals(role.getId(), innerRoles.findBySystemAndGroupsIn(system, Arrays.asList(group)).get(0).getId());
		// Exactly one role of the system is held by the admin.
		assertEquals(1, innerRoles.findBySystemAndUsersIn(system, admins).size());
	}

	@Test
	public void systemsAndSystemRolesAreFoundAndOnlyHoldersMayEnterTheSystem() throws Exception {
		SystemService systems = context.getBean(SystemService.class);
		assertEquals(system.getId(), systems.getSystemByName(system.getSysName()).getId());
		assertEquals(system.getSysName(), systems.getSystemName(systems.findById(system.getId())));

		SysRole sysRole = new SysRole();
		sysRole.setSystem(system);
		sysRole.setUsers(admins);
		sysRole = context.getBean(SysRoleRepository.class).save(sysRole);
		SysRoleService sysRoles = context.getBean(SysRoleService.class);
		// A user list as JSON, with the id only, as the JSON-taking methods expect.
		String adminJson = "[{\"id\":" + admin.getId() + "}]";
		assertEquals(sysRole.getId(), sysRoles.findBysystem_sysNameContaining(system.getSysName()).get(0).getId());
		assertEquals(1, sysRoles.findBysystem_sysNameContaining(system.getSysName(), new PageRequest(0, 5)).getTotalElements());
		assertEquals(sysRole.getId(), sysRoles.findBysystemContaining(system).get(0).getId());
		// This finder takes the JSON user list; the Inner* one below takes entities.
		assertEquals(sysRole.getId(), sysRoles.findByUsersIn(adminJson).get(0).getId());
		assertEquals(sysRole.getId(), context.getBean(InnerSysRoleService.class).findByUsersIn(admins).get(0).getId());

		// The admin holds the system role saved above, so entering the system returns that system.
		assertEquals(system.getId(), systems.updateSystemSession(system, adminJson).getId());
		Role role = new Role();
		role.setRoleName("plain-" + SsobFixture.uid());
		// Saved by the logged-in admin. plainId gets this role, but no system role.
		role = context.getBean(RoleService.class).saveOrUpdate(null, role);
		String plainId = "plain-" + SsobFixture.uid();
		context.getBean(QueryPermissionService.class).createMember(role.getId(), plainId, "plain", "pw");
		User plain = context.getBean(UserService.class).getUserByLoginId(plainId);
		try {
			// With no system role the call is refused with code 1.
			systems.updateSystemSession(system, "[{\"id\":" + plain.getId() + "}]");
			fail("a user without a system role entered the system");
		} catch (ServiceException e) {
			assertEquals(1, e.getErrorCode());
		}
	}

	@Test
	public void adminPermissionsAreSearched() {
		// An empty permission; searchPermission for the admin's login id must include it.
		AdminPermission permission = context.getBean(InnerAdminPermissionRepository.class).save(new AdminPermission());
		List<Long> ids = new ArrayList<>();
		for (AdminPermission p : context.getBean(InnerAdminPermissionService.class).searchPermission(admin.getLoginId())) {
			ids.add(p.getId());
		}
		// contains, not equality, because other permission rows may match too.
		assertTrue(ids.contains(permission.getId()));
	}

	/**
	 * Reduces departments to their ids for comparison.
	 */
	private static List<Long> depIds(List<Department> list) {
		List<Long> ids = new ArrayList<>();
		for (Department d : list) {
			ids.add(d.getId());
		}
		return ids;
	}
}
