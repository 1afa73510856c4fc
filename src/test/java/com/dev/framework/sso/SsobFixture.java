package com.dev.framework.sso;

import com.dev.framework.core.authenticate.LogonService;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.SystemRepository;

import java.util.UUID;

import org.springframework.context.ApplicationContext;

/**
 * Rows and a logged-in system admin for the SSO job tests (role/right, organisation, permission queries, online users).
 */
class SsobFixture {

	/**
	 * Eight characters of a random UUID. Names carry it so that repeated runs against one database
	 * do not collide.
	 */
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
	 * The system's top admin (LoginFixture.admin), logged in, with the session attributes that
	 * RoleService, RightService and UserDao read: "systemId", which a calling application sets, and
	 * "system" as SystemService.updateSystemSession puts it (the System itself; that job is tested in
	 * OrganisationJobTest).
	 */
	static FrameworkSession loginAdmin(ApplicationContext context, com.dev.framework.sso.entity.System system,
			String loginId) throws Exception {
		// The admin row must exist before login, and loginId must be unique, hence the callers add
		// uid().
		LoginFixture.admin(context, system, loginId, "pw");
		FrameworkSession session = context.getBean(LogonService.class).login(loginId, "pw", "0", "localhost",
				"127.0.0.1", null, null);
		session.setAttribute("systemId", system.getId().toString());
		session.setAttribute("system", system);
		return session;
	}
}
