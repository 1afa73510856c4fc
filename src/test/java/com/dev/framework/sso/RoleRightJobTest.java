/*
 * Checks RoleService, RightService and MenuPermissionDao against a small menu tree that start
 * builds in a fresh system. The tree has a top menu right under parent 0 and a child menu right
 * under top, and a menu-service link makes the child open a service right. The admin's login in
 * start leaves the session that newRole and the other role calls read for the system and the
 * creating user. Each test makes its own uniquely named role, so tests share only the rights and
 * tree rows, and stop clears the session and closes the context.
 */
package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.sso.dao.MenuPermissionDao;
import com.dev.framework.sso.dao.MenuServiceRepository;
import com.dev.framework.sso.dao.MenuTreeRepository;
import com.dev.framework.sso.dao.RightRepository;
import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.MenuService;
import com.dev.framework.sso.entity.MenuTree;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.RightService;
import com.dev.framework.sso.service.RoleService;
import com.dev.framework.sso.service.UserService;
import com.dev.framework.test.Contexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class RoleRightJobTest {

	private static XmlWebApplicationContext context;
	private static com.dev.framework.sso.entity.System system;
	private static User admin;
	private static RoleService roleService;
	/**
	 * These are the three rights that start saves; only top and child get menu tree rows.
	 */
	private static Right top, child, service;

	@BeforeClass
	public static void start() throws Exception {
		context = Contexts.start();
		roleService = context.getBean(RoleService.class);
		system = SsobFixture.system(context);
		String loginId = "rradmin-" + SsobFixture.uid();
		SsobFixture.loginAdmin(context, system, loginId);
		admin = context.getBean(UserService.class).getUserByLoginId(loginId);
		// No service creates rights, menu tree nodes or menu-service links: their repositories do.
		top = right("menu/top");
		child = right("menu/child");
		service = right("service:roleService.findByRoleName");
		tree(top, 0L);
		tree(child, top.getId());
		MenuService link = new MenuService();
		link.setRightId(child.getId());
		link.setServiceId(service.getId());
		context.getBean(MenuServiceRepository.class).save(link);
	}

	/**
	 * The name gets a uid suffix while the content is kept as given, and getPermission later
	 * returns that content as the menu's url.
	 */
	private static Right right(String content) {
		Right right = new Right();
		right.setRightName(content + "-" + SsobFixture.uid());
		right.setRightContent(content);
		right.setSystem(system);
		return context.getBean(RightRepository.class).save(right);
	}

	/**
	 * rightId holds the parent menu's id, 0 for a top node, so tree(child, top.getId()) puts child
	 * under top.
	 */
	private static void tree(Right menu, Long parentId) {
		MenuTree node = new MenuTree();
		node.setMenuId(menu.getId());
		node.setRightId(parentId);
		node.setSystemId(system.getId());
		context.getBean(MenuTreeRepository.class).save(node);
	}

	/**
	 * Builds a Menu as the role pages send it: right id, parent id, name, content and the role it
	 * is saved for.
	 */
	private static Menu menu(Role role, Right right, Long pId) {
		Menu menu = new Menu(right.getId(), pId, right.getRightName(), right.getRightContent());
		menu.setRoleId(role.getId());
		return menu;
	}

	/**
	 * No system or user is set on the role; saveOrUpdate takes both from the admin's session, as
	 * the first test asserts.
	 */
	private static Role newRole() throws ServiceException {
		Role role = new Role();
		role.setRoleName("role-" + SsobFixture.uid());
		return roleService.saveOrUpdate(null, role);
	}

	@AfterClass
	public static void stop() {
		CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
		context.close();
	}

	@Test
	public void roleIsCreatedInTheAdminsSystemUpdatedAndDeleted() throws Exception {
		Role role = newRole();
		assertEquals(system.getId(), role.getSystem().getId());
		assertEquals(admin.getId(), role.getUserId());
		role.setRoleDesc("changed");
		roleService.saveOrUpdate(null, role);
		assertEquals("changed", roleService.findByRoleName(role.getRoleName()).get(0).getRoleDesc());
		// findRoleList filters by system, creating user and name; with no system at all it fails
		// with code 1, as tried below.
		assertEquals(1, roleService.findRoleList(system.getId(), admin.getId(), role.getRoleName()).size());
		// findBySystem takes the system id as a string.
		assertTrue(ids(roleService.findBySystem(system.getId().toString())).contains(role.getId()));
		assertTrue(ids(roleService.findSsoRoleList(null)).contains(role.getId()));

		// A second role with an existing name is refused with error code 1.
		Role same = new Role();
		same.setRoleName(role.getRoleName());
		try {
			roleService.saveOrUpdate(null, same);
			fail("duplicate role name");
		} catch (ServiceException e) {
			assertEquals(1, e.getErrorCode());
		}
		try {
			roleService.findRoleList(null, null, null);
			fail("no system");
		} catch (ServiceException e) {
			assertEquals(1, e.getErrorCode());
		}
		roleService.delete(role.getId());
		assertTrue(roleService.findByRoleName(role.getRoleName()).isEmpty());
	}

	@Test
	public void roleRightsKeepServicesOfTheMenusAndDeleteOnlyMenus() throws Exception {
		Role role = newRole();
		List<Menu> menus = Arrays.asList(menu(role, top, 0L), menu(role, child, top.getId()));
		// saveRoleRight returns 2, one for each menu passed.
		assertEquals(2, roleService.saveRoleRight(menus));
		// the menu's service right is granted too; getRoleRight leaves out parent menus (t_menu_tree.right_id)
		List<String> rights = strings(roleService.getRoleRight(role.getId()));
		assertTrue(rights.contains(service.getId().toString()));
		assertFalse(rights.contains(top.getId().toString()));
		// deleting the menu rights keeps the service right
		assertEquals(2, roleService.deleteRoleRight(role.getId()));
		assertEquals(Arrays.asList(service.getId().toString()), strings(roleService.getRoleRight(role.getId())));
		// No user holds this role, so checkRoleUser is false.
		assertFalse(roleService.checkRoleUser(role.getId()));
	}

	@Test
	public void roleMenuTreeIsSavedReadAndPassedToTheRolesUsers() throws Exception {
		Role role = newRole();
		// Only child is saved for the role; findRoleMenuList then lists the system's menus, with
		// child checked and its unsaved parent top unchecked.
		roleService.saveRoleMenuList(false, system.getId(), role.getId(), Arrays.asList(menu(role, child, top.getId())));
		Map<Long, Boolean> checked = new HashMap<>();
		for (Menu m : roleService.findRoleMenuList(null, role.getId())) {
			checked.put(m.getId(), m.isChecked());
		}
		assertEquals(Boolean.TRUE, checked.get(child.getId()));
		assertEquals(Boolean.FALSE, checked.get(top.getId()));

		// a holder of the role gets the new node and its parents up to the top (right_id 0)
		Role other = newRole();
		// With a member in the role, saving child with true returns 2: child, then its parent top,
		// and the walk stops at top's parent 0.
		context.getBean(QueryPermissionService.class).createMember(other.getId(), "rruser-" + SsobFixture.uid(), "u", "pw");
		assertTrue(roleService.checkRoleUser(other.getId()));
		assertEquals(2, roleService.saveRoleMenuList(true, system.getId(), other.getId(),
				Arrays.asList(menu(other, child, top.getId()))));
	}

	@Test
	public void rightsAndMenusBySystem() throws Exception {
		List<Long> rights = new ArrayList<>();
		for (Right r : context.getBean(RightService.class).findBySystem(system)) {
			rights.add(r.getId());
		}
		// The lists are compared in order, so findBySystem must give the rights in the order start
		// saved them.
		assertEquals(Arrays.asList(top.getId(), child.getId(), service.getId()), rights);
		Map<Long, Long> parents = new HashMap<>();
		// findAllMenu reads the tree rows, so the service right has no entry; the map holds only
		// top with parent 0 and child with parent top.
		for (Menu m : context.getBean(RightService.class).findAllMenu(system.getId().toString())) {
			parents.put(m.getId(), m.getpId());
		}
		Map<Long, Long> expected = new HashMap<>();
		expected.put(top.getId(), 0L);
		expected.put(child.getId(), top.getId());
		assertEquals(expected, parents);

		Role role = newRole();
		// Only child is granted here, so getPermission returns one menu carrying child's id, its
		// content as url and the role id.
		roleService.saveRoleRight(Arrays.asList(menu(role, child, top.getId())));
		List<Menu> permitted = context.getBean(RightService.class).getPermission(Arrays.asList(role.getId()), system.getId());
		assertEquals(1, permitted.size());
		assertEquals(child.getId(), permitted.get(0).getId());
		assertEquals("menu/child", permitted.get(0).getUrl());
		assertEquals(role.getId(), permitted.get(0).getRoleId());
		// the DAO's query reads the given roles and system too
		permitted = context.getBean(MenuPermissionDao.class).queryMenuPermission(Arrays.asList(role.getId()), system.getId());
		assertEquals(1, permitted.size());
		assertEquals(child.getId(), permitted.get(0).getId());
		assertEquals(role.getId(), permitted.get(0).getRoleId());
	}

	/**
	 * The timeout ends the test if the walk up below never stops.
	 */
	@Test(timeout = 120000)
	public void topMenuThatIsItsOwnParentEndsTheWalkUp() throws Exception {
		// the timeout runs this on another thread, without the admin's session: the repository makes the role
		Role role = new Role();
		role.setRoleName("rrtop-" + SsobFixture.uid());
		role.setSystem(system);
		role = context.getBean(RoleRepository.class).save(role);
		context.getBean(QueryPermissionService.class).createMember(role.getId(), "rrtop-" + SsobFixture.uid(), "u", "pw");
		// in another system's tree the top menu is its own parent
		MenuTree node = new MenuTree();
		node.setMenuId(top.getId());
		node.setRightId(top.getId());
		// SsobFixture.system makes a second fresh system, which keeps this self-parented row out
		// of the first system's tree used by the other tests.
		node.setSystemId(SsobFixture.system(context).getId());
		context.getBean(MenuTreeRepository.class).save(node);
		// Returns 1: top is saved, and because its parent is top itself the walk ends there
		// instead of visiting it again.
		assertEquals(1, roleService.saveRoleMenuList(true, node.getSystemId(), role.getId(), Arrays.asList(menu(role, top, top.getId()))));
	}

	/**
	 * Collects role ids in list order, keeping duplicates.
	 */
	private static List<Long> ids(List<Role> roles) {
		List<Long> ids = new ArrayList<>();
		for (Role r : roles) {
			ids.add(r.getId());
		}
		return ids;
	}

	/**
	 * Applies String.valueOf to each value, so a null becomes "null".
	 */
	private static List<String> strings(List<?> values) {
		List<String> result = new ArrayList<>();
		for (Object v : values) {
			result.add(String.valueOf(v));
		}
		return result;
	}
}
