package com.dev.framework.sso;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.dao.SystemRepository;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.service.QueryPermissionService;
import com.google.gson.Gson;

import java.util.UUID;

import org.springframework.context.ApplicationContext;

/**
 * Rows and a logged-in system admin for the SSO job tests (role/right, organisation, permission queries, online users).
 */
class SsobFixture {

	static String uid() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** No service creates a System: the repository makes it. */
	static com.dev.framework.sso.entity.System system(ApplicationContext context) {
		com.dev.framework.sso.entity.System system = new com.dev.framework.sso.entity.System();
		system.setSysName("sys-" + uid());
		return context.getBean(SystemRepository.class).save(system);
	}

	/**
	 * Creates a member through QueryPermissionService.createMember and logs it in. Two things no service can do are
	 * done through repositories: the first role (RoleService.saveOrUpdate needs a logged-in user, createMember a role),
	 * and making the member its system's top admin (system_id, parent_id = own id; UserDao.saveUser only copies them
	 * from the creating user). Nothing in the tree writes the session attributes "systemId"/"system" that RoleService,
	 * RightService and UserDao read, so they are set here as an application would after choosing a system.
	 */
	static FrameworkSession loginAdmin(ApplicationContext context, com.dev.framework.sso.entity.System system,
			String loginId) throws Exception {
		Role first = new Role();
		first.setRoleName("first-" + uid());
		first.setSystem(system);
		first = context.getBean(RoleRepository.class).save(first);
		context.getBean(QueryPermissionService.class).createMember(first.getId(), loginId, "admin " + loginId, "pw");
		UserRepository users = context.getBean(UserRepository.class);
		User user = users.findByLoginId(loginId);
		user.setSystemId(system.getId());
		user.setParentId(user.getId());
		users.save(user);
		FrameworkSession session = context.getBean(LogonService.class).login(loginId, "pw", "0", "localhost",
				"127.0.0.1", null, null);
		session.setAttribute("systemId", system.getId().toString());
		session.setAttribute("system", context.getBean("gson", Gson.class).toJson(system));
		return session;
	}
}
