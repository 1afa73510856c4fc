package com.dev.framework.jpa.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.framework.test.Contexts;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * MybatisMapper.mapper over the start's SqlSessionFactory: a working mapper, and a second read served
 * from the second-level cache (mybatis.cache.provider=redis with the redis global type, =ignite): a
 * change made behind MyBatis's back is not seen until a write through the mapper flushes the cache.
 */
@RunWith(Parameterized.class)
public class MybatisJobTest {

	/**
	 * Each cache provider gets its own run and context.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] { { "redis" }, { "ignite" } });
	}

	private final String provider;

	public MybatisJobTest(String provider) {
		this.provider = provider;
	}

	@Test
	public void secondReadComesFromTheCache() {
		// Both must be set before Contexts.start(), which reads them.
		System.setProperty("mybatis.cache.provider", provider);
		System.setProperty("cacheManager.globalType", provider);
		XmlWebApplicationContext context = Contexts.start();
		try {
			String name = "mb_" + provider + "_" + UUID.randomUUID().toString().substring(0, 8);
			MybatisMapper mybatis = context.getBean(MybatisMapper.class);
			RightMapper mapper = (RightMapper) mybatis.mapper(RightMapper.class);
			assertEquals(1, mapper.insert(name, "v1"));
			assertEquals("v1", mapper.contentOf(name));
			// A non-zero size shows that the first select was put into this namespace's cache.
			assertTrue(new FrameworkCacheAdapter(RightMapper.class.getName()).getSize() > 0);

			// Plain JDBC bypasses MyBatis, so the cache is not flushed.
			new JdbcTemplate(context.getBean(DataSource.class))
					.update("update t_right set right_content = ? where right_name = ?", "v2", name);
			RightMapper again = (RightMapper) mybatis.mapper(RightMapper.class);
			// A new mapper still returns the cached v1, so the second-level cache spans sessions.
			assertEquals("v1", again.contentOf(name));

			assertEquals(1, again.update(name, "v3"));
			// The update through the mapper flushed the namespace cache, so v3 is read from the
			// table.
			assertEquals("v3", mapper.contentOf(name));
		} finally {
			context.close();
		}
	}
}
