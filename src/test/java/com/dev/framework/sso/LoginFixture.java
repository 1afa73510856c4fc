package com.dev.framework.sso;

import static org.junit.Assert.assertEquals;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.MenuServiceRepository;
import com.dev.framework.sso.dao.RightRepository;
import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.dao.SystemRepository;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.MenuService;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.System;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.service.QueryPermissionService;
import com.dev.framework.sso.service.RoleService;
import com.dev.framework.sso.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationContext;

/**
 * Rows of the login, gateway and user jobs. Systems, rights, menu-to-service links and the first
 * administrator (its bootstrap role, system and parent) have no creating service in the tree, so
 * they go in through the repositories, as an installer's seed data would; everything else goes
 * through the services.
 */
public class LoginFixture {

	/**
	 * Password of the fixture's administrator and of every user made by member(); memberWithRight
	 * uses "pwd" instead.
	 */
	public static final String PWD = "secret-1";

	final ApplicationContext context;
	/**
	 * Eight hex characters of a random UUID, added to every name, so fixtures in one database
	 * never clash on system, right, role or login names.
	 */
	final String sfx = UUID.randomUUID().toString().substring(0, 8);
	System system;
	public User admin;

	public LoginFixture(ApplicationContext context) {
		this.context = context;
		system = new System();
		system.setSysName("sys-" + sfx);
		// The saved copy is kept because it carries the generated id that the rights and the
		// administrator point at.
		system = context.getBean(SystemRepository.class).save(system);
		admin = admin(context, system, "admin-" + sfx, PWD);
	}

	/**
	 * The system's top administrator: its bootstrap role (RoleService.saveOrUpdate needs a logged-in
	 * user, createMember a role) and the member made top admin (system_id, parent_id = own id;
	 * UserDao.saveUser only copies them from the creating user), through the repositories.
	 */
	static User admin(ApplicationContext context, System system, String loginId, String pwd) {
		Role boot = new Role();
		boot.setRoleName("boot-" + loginId);
		boot.setSystem(system);
		// The role is saved first because createMember takes a role id.
		boot = context.getBean(RoleRepository.class).save(boot);
		context.getBean(QueryPermissionService.class).createMember(boot.getId(), loginId, "admin " + loginId, pwd);
		UserRepository users = context.getBean(UserRepository.class);
		// createMember returns only a code, so the new user is read back by login id before its
		// system and parent are set.
		User user = users.findByLoginId(loginId);
		user.setSystemId(system.getId());
		user.setParentId(user.getId());
		return users.save(user);
	}

	public Right right(String content) {
		Right r = new Right();
		// Only the name takes the suffix; the content stays bare because it is the permission
		// string that tests compare.
		r.setRightName(content + "-" + sfx);
		r.setRightContent(content);
		r.setSystem(system);
		return context.getBean(RightRepository.class).save(r);
	}

	void menuOpensService(Right menu, Right service) {
		MenuService ms = new MenuService();
		ms.setRightId(menu.getId());
		ms.setServiceId(service.getId());
		context.getBean(MenuServiceRepository.class).save(ms);
	}

	public FrameworkSession login(String loginId, String pwd) throws Exception {
		// The last argument is the captcha code; null here, so this only succeeds while no captcha
		// is required. A successful login becomes the thread's current session.
		return context.getBean(LogonService.class).login(loginId, pwd, null, "localhost", "127.0.0.1", null, null);
	}

	/** A role of the administrator's system holding the rights, made by the logged-in administrator. */
	public Role role(String name, Right... rights) throws Exception {
		// RoleService.saveOrUpdate needs a logged-in user and puts the role in that user's system.
		// This leaves the administrator as the current session.
		login(admin.getLoginId(), PWD);
		RoleService roleService = context.getBean(RoleService.class);
		Role role = new Role();
		role.setRoleName(name + "-" + sfx);
		role = roleService.saveOrUpdate(null, role);
		List<Menu> menus = new ArrayList<Menu>();
		for (Right r : rights) {
			// Each right becomes one Menu row tied to the new role. With no rights the list is
			// empty and the role holds nothing.
			Menu m = new Menu(r.getId(), 0L, r.getRightName(), r.getRightContent());
			m.setRoleId(role.getId());
			menus.add(m);
		}
		roleService.saveRoleRight(menus);
		return role;
	}

	/** A user holding the role (QueryPermissionService.createMember). */
	public String member(Role role, String name) {
		String loginId = name + "-" + sfx;
		// The return code is ignored here. 0 means created and 1 means the login id already
		// exists.
		context.getBean(QueryPermissionService.class).createMember(role.getId(), loginId, name, PWD);
		return loginId;
	}

	/** A user (password "pwd") whose own role holds one right of that content, for jobs outside the SSO tests. */
	public static void memberWithRight(ApplicationContext context, String loginId, String rightContent) {
		// The right and role get no system and are named after the login id. A repeated login id
		// makes createMember return 1 and fails the assertion.
		Right right = new Right();
		right.setRightName(loginId);
		right.setRightContent(rightContent);
		right = context.getBean(RightRepository.class).save(right);
		Role role = new Role();
		role.setRoleName(loginId);
		// The right is linked through the role's own collection before the role is saved.
		role.getRights().add(right);
		role = context.getBean(RoleRepository.class).save(role);
		assertEquals(0, context.getBean(QueryPermissionService.class).createMember(role.getId(), loginId, loginId, "pwd"));
	}

	User user(String loginId) {
		return context.getBean(UserService.class).getUserByLoginId(loginId);
	}
}
