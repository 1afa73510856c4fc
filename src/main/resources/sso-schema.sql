-- SSO schema for MariaDB (com.dev.framework.sso.entity.* and the native SQL in com.dev.framework.sso.dao).
-- No data rows. Column order of t_user matters: QueryPermissionServiceImpl reads "select *" rows
-- of t_user by position (1 login_id, 3 user_name, 5 user_state).

CREATE TABLE IF NOT EXISTS t_system (
	id BIGINT NOT NULL AUTO_INCREMENT,
	system_name VARCHAR(100),
	PRIMARY KEY (id),
	UNIQUE KEY uk_system_name (system_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_user (
	id BIGINT NOT NULL AUTO_INCREMENT,
	login_id VARCHAR(64) NOT NULL,
	password VARCHAR(64),
	user_name VARCHAR(100),
	salt VARCHAR(64),
	user_state VARCHAR(8),
	encrypt_type VARCHAR(16),
	remark VARCHAR(255),
	system_id BIGINT,
	parent_id BIGINT,
	type VARCHAR(8),
	pwd_error_time VARCHAR(8),
	PRIMARY KEY (id),
	UNIQUE KEY uk_user_login_id (login_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_right (
	id BIGINT NOT NULL AUTO_INCREMENT,
	right_name VARCHAR(100),
	right_content VARCHAR(255),
	system_id BIGINT,
	PRIMARY KEY (id),
	KEY idx_right_system (system_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_role (
	id BIGINT NOT NULL AUTO_INCREMENT,
	role_name VARCHAR(100),
	role_desc VARCHAR(255),
	system_id BIGINT,
	user_id BIGINT,
	PRIMARY KEY (id),
	KEY idx_role_system (system_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_sys_role (
	id BIGINT NOT NULL AUTO_INCREMENT,
	system_id BIGINT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_department (
	id BIGINT NOT NULL AUTO_INCREMENT,
	dep_name VARCHAR(100),
	parent_id BIGINT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_group (
	id BIGINT NOT NULL AUTO_INCREMENT,
	system_id BIGINT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_admin_permission (
	id BIGINT NOT NULL AUTO_INCREMENT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_logon_log (
	id BIGINT NOT NULL AUTO_INCREMENT,
	login_id VARCHAR(64),
	log_type VARCHAR(8),
	log_time VARCHAR(19),
	log_ip VARCHAR(64),
	remark VARCHAR(255),
	PRIMARY KEY (id),
	KEY idx_logon_log_login (login_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_online_user (
	id BIGINT NOT NULL AUTO_INCREMENT,
	login_id VARCHAR(64),
	log_ip VARCHAR(64),
	log_time VARCHAR(19),
	session_id VARCHAR(128),
	PRIMARY KEY (id),
	KEY idx_online_user_login (login_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- menu right menu_id has parent right_id (0 at the top) within system_id
CREATE TABLE IF NOT EXISTS t_menu_tree (
	id BIGINT NOT NULL AUTO_INCREMENT,
	menu_id BIGINT,
	right_id BIGINT,
	system_id BIGINT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- menu right right_id opens service right service_id
CREATE TABLE IF NOT EXISTS t_menu_service (
	id BIGINT NOT NULL AUTO_INCREMENT,
	right_id BIGINT,
	service_id BIGINT,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_role_right_tree (
	id BIGINT NOT NULL AUTO_INCREMENT,
	role_id BIGINT,
	menu_id BIGINT,
	parent_menu_id BIGINT,
	PRIMARY KEY (id),
	KEY idx_role_right_tree_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_user_right_tree (
	id BIGINT NOT NULL AUTO_INCREMENT,
	user_id BIGINT,
	menu_id BIGINT,
	parent_menu_id BIGINT,
	PRIMARY KEY (id),
	KEY idx_user_right_tree_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- join tables of the many-to-many relations
CREATE TABLE IF NOT EXISTS t_ref_role_user (
	role_id BIGINT NOT NULL,
	user_id BIGINT NOT NULL,
	PRIMARY KEY (role_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_role_right (
	role_id BIGINT NOT NULL,
	right_id BIGINT NOT NULL,
	PRIMARY KEY (role_id, right_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_role_department (
	role_id BIGINT NOT NULL,
	department_id BIGINT NOT NULL,
	PRIMARY KEY (role_id, department_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_role_group (
	role_id BIGINT NOT NULL,
	group_id BIGINT NOT NULL,
	PRIMARY KEY (role_id, group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_sysrole_user (
	sysrole_id BIGINT NOT NULL,
	user_id BIGINT NOT NULL,
	PRIMARY KEY (sysrole_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_department_user (
	department_id BIGINT NOT NULL,
	user_id BIGINT NOT NULL,
	PRIMARY KEY (department_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_group_user (
	group_id BIGINT NOT NULL,
	user_id BIGINT NOT NULL,
	PRIMARY KEY (group_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_ref_group_department (
	group_id BIGINT NOT NULL,
	department_id BIGINT NOT NULL,
	PRIMARY KEY (group_id, department_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
