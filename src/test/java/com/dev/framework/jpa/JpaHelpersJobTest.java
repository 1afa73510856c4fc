package com.dev.framework.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.datasource.DBContextHolder;
import com.dev.framework.jpa.datasource.DynamicDataSource;
import com.dev.framework.jpa.datasource.MultiDataSources;
import com.dev.framework.jpa.id.GenRow;
import com.dev.framework.jpa.repository.SelectiveRepositories;
import com.dev.framework.jpa.repository.SelectiveRightRepository;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.test.Contexts;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The JPA helpers (com.dev.framework.jpa) on the start's MariaDB and on PostgreSQL (.ci/servers; it stands in for
 * Oracle): FrameworkRepositoryimpl.updateSelective, AutoGenerator's identity and sequence ids, and
 * DynamicDataSource routing a service's queries by DBContextHolder.
 */
public class JpaHelpersJobTest {

	/**
	 * Eight hex characters of a random UUID, for example "3f2a9c01", appended to every name
	 * written to the databases.
	 */
	private static final String SFX = UUID.randomUUID().toString().substring(0, 8);

	private static XmlWebApplicationContext context;

	private static DataSource maria;

	/**
	 * Spring's DriverManagerDataSource opens a new connection on each use, with no pool, and needs
	 * the PostgreSQL server to be running.
	 */
	private static DataSource pg = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/framework", "framework",
			"framework");

	@BeforeClass
	public static void start() {
		context = Contexts.start();
		maria = context.getBean("dataSource", DataSource.class);
	}

	@AfterClass
	public static void stop() {
		// Cleared here because the id test sets it and leaves it set.
		System.clearProperty("hibernate.database");
		context.close();
	}

	@Test
	public void updateSelectiveWritesOnlyNonNullFields() {
		// The child context registers SelectiveRepositories on top of the started context and
		// finds the parent's beans through it; closing the child leaves the parent open.
		AnnotationConfigApplicationContext child = new AnnotationConfigApplicationContext();
		child.setParent(context);
		child.register(SelectiveRepositories.class);
		child.refresh();
		try {
			SelectiveRightRepository repository = child.getBean(SelectiveRightRepository.class);
			Right right = new Right();
			right.setRightName("sel_" + SFX);
			right.setRightContent("service:Keep.me");
			right = repository.save(right);

			// Only id and name are set, so rightContent stays null and updateSelective must keep
			// the stored value.
			Right change = new Right();
			change.setId(right.getId());
			change.setRightName("sel2_" + SFX);
			repository.updateSelective(change);

			Right stored = repository.findOne(right.getId());
			assertEquals("sel2_" + SFX, stored.getRightName());
			assertEquals("service:Keep.me", stored.getRightContent());
		} finally {
			child.close();
		}
	}

	/**
	 * Builds a factory outside Spring's lifecycle, so afterPropertiesSet must be called by hand
	 * before getObject, and the caller must close the factory. Only GenRow's package is scanned.
	 */
	private static EntityManagerFactory factory(DataSource dataSource, String dialect) {
		LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
		bean.setDataSource(dataSource);
		bean.setPersistenceUnitName("gen-" + dialect);
		bean.setPackagesToScan(GenRow.class.getPackage().getName());
		bean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		Properties properties = new Properties();
		properties.setProperty("hibernate.dialect", dialect);
		bean.setJpaProperties(properties);
		bean.afterPropertiesSet();
		return bean.getObject();
	}

	/**
	 * Commits in its own entity manager and returns the id the generator set; if the commit fails,
	 * finally rolls back the still-active transaction before closing.
	 */
	private static Long persist(EntityManagerFactory factory, String name) {
		EntityManager em = factory.createEntityManager();
		try {
			em.getTransaction().begin();
			GenRow row = new GenRow(name);
			em.persist(row);
			em.getTransaction().commit();
			return row.getId();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	@Test
	public void autoGeneratorUsesIdentityOnMysqlAndTheTableSequenceOnOracle() {
		JdbcTemplate mariaSql = new JdbcTemplate(maria);
		// AUTO_INCREMENT serves the identity path; IF NOT EXISTS lets reruns reuse the table.
		mariaSql.execute("CREATE TABLE IF NOT EXISTS t_gen_row (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))");
		// The later switch to POSTGRESQL on an already built factory relies on this property being
		// read when an id is generated.
		System.setProperty("hibernate.database", "MYSQL");
		// The MariaDB dialect comes from the framework's configured hibernate.dialect.
		EntityManagerFactory onMaria = factory(maria, SystemConfigProperties.getProperty("hibernate.dialect"));
		try {
			Long id = persist(onMaria, "maria_" + SFX);
			assertEquals(id, mariaSql.queryForObject("SELECT id FROM t_gen_row WHERE name = ?", Long.class, "maria_" + SFX));
			// Identity ids grow, so a second row gets a larger id.
			assertTrue(persist(onMaria, "maria2_" + SFX) > id);
		} finally {
			onMaria.close();
		}

		JdbcTemplate pgSql = new JdbcTemplate(pg);
		pgSql.execute("CREATE TABLE IF NOT EXISTS t_gen_row (id BIGINT PRIMARY KEY, name VARCHAR(50))");
		// The sequence is named after the table with a seq_ prefix, and the ORACLE path draws from
		// it.
		pgSql.execute("CREATE SEQUENCE IF NOT EXISTS seq_t_gen_row");
		System.setProperty("hibernate.database", "ORACLE");
		EntityManagerFactory onPg = factory(pg, "org.hibernate.dialect.PostgreSQL82Dialect");
		try {
			// Drawing one value first fixes the expected next id: if before is 41, the persisted
			// row must get 42. This holds only while nothing else draws from the sequence.
			long before = pgSql.queryForObject("SELECT nextval('seq_t_gen_row')", Long.class);
			Long id = persist(onPg, "pg_" + SFX);
			assertEquals(Long.valueOf(before + 1), id);
			assertEquals(id, pgSql.queryForObject("SELECT id FROM t_gen_row WHERE name = ?", Long.class, "pg_" + SFX));

			System.setProperty("hibernate.database", "POSTGRESQL");
			try {
				// With an unsupported database, persist must throw; the count then shows that no
				// row with this name was written.
				persist(onPg, "pg_no_" + SFX);
				fail("only MYSQL and ORACLE are supported");
			} catch (RuntimeException expected) {
				assertEquals(Long.valueOf(0), pgSql.queryForObject("SELECT count(*) FROM t_gen_row WHERE name = ?", Long.class, "pg_no_" + SFX));
			}
		} finally {
			onPg.close();
		}
	}

	/**
	 * Asks a connection for its database product name, which tells which source a query reached.
	 */
	private static String product(JdbcTemplate sql) {
		return sql.execute(new ConnectionCallback<String>() {
			@Override
			public String doInConnection(Connection con) throws java.sql.SQLException {
				return con.getMetaData().getDatabaseProductName();
			}
		});
	}

	@Test
	public void dynamicDataSourceRoutesByTheServicesSetting() {
		Map<Object, Object> sources = new HashMap<Object, Object>();
		sources.put("pg", pg);
		sources.put("maria", maria);
		MultiDataSources multi = context.getBean(MultiDataSources.class);
		// MultiDataSources holds the two real sources by key, and the routing targets map each key
		// to a name that is resolved through multi.
		multi.setDataSourceMap(sources);
		DynamicDataSource dynamic = new DynamicDataSource();
		Map<Object, Object> names = new HashMap<Object, Object>();
		names.put("pg", "pg");
		names.put("maria", "maria");
		dynamic.setTargetDataSources(names);
		// Targets hold names, not DataSources, so afterPropertiesSet resolves each one through
		// this lookup, which must therefore be set first.
		dynamic.setDataSourceLookup(multi::getDataSource);
		// maria answers whenever the current key is null or matches no target.
		dynamic.setDefaultTargetDataSource(maria);
		dynamic.afterPropertiesSet();
		JdbcTemplate sql = new JdbcTemplate(dynamic);

		String service = "com.dev.framework.jpa.Report" + SFX + "Service";
		// The test expects datasource.<service>.<method> to win when it is set and
		// datasource.<service> to apply otherwise: "list" has no property of its own and goes to
		// pg, while "local" goes to maria.
		System.setProperty("datasource." + service, "pg");
		System.setProperty("datasource." + service + ".local", "maria");
		try {
			String mariaName = product(new JdbcTemplate(maria));
			DBContextHolder.setDBTypeByService(service, "list");
			assertEquals("PostgreSQL", product(sql));
			DBContextHolder.setDBTypeByService(service, "local");
			assertEquals(mariaName, product(sql));
			// A service with no property leaves the default source, so maria answers.
			DBContextHolder.setDBTypeByService("com.dev.framework.jpa.Other" + SFX + "Service", "list");
			assertEquals(mariaName, product(sql));
			// The products must differ, or the routing checks above would prove nothing.
			assertNotEquals("PostgreSQL", mariaName);
		} finally {
			// Clears the routing key so that it does not carry into later queries.
			DBContextHolder.clearDBType();
		}
	}
}
