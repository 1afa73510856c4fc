/*
 * MyBatis mapper that inserts, reads and updates right_content by right_name in t_right, with each
 * statement given inline. Select results are kept in this namespace's second-level cache. By
 * MyBatis default, the insert and update statements clear that cache.
 */
package com.dev.framework.jpa.mybatis;

import org.apache.ibatis.annotations.CacheNamespace;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/** An annotated mapper on the SSO table t_right, its second-level cache through FrameworkCacheAdapter. */
@CacheNamespace(implementation = FrameworkCacheAdapter.class)
public interface RightMapper {

	@Insert("insert into t_right (right_name, right_content) values (#{name}, #{content})")
	int insert(@Param("name") String name, @Param("content") String content);

	@Select("select right_content from t_right where right_name = #{name}")
	String contentOf(String name);

	@Update("update t_right set right_content = #{content} where right_name = #{name}")
	int update(@Param("name") String name, @Param("content") String content);
}
