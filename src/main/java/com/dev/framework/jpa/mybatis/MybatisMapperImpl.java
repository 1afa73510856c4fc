/*
 * Builds a MyBatis mapper for a given interface on demand from the injected SqlSessionFactoryBean,
 * creating a new MapperFactoryBean on every call.
 */
package com.dev.framework.jpa.mybatis;

import javax.inject.Named;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class MybatisMapperImpl implements MybatisMapper {
	@Autowired(required=true)
	private SqlSessionFactoryBean sqlSessionFactoryBean = null;
    @Override
    public Object mapper(Class clazz) {    	
    	// Concrete classes are rejected because MyBatis mappers are created for interfaces.
    	if(!clazz.isInterface()){
    		throw new RuntimeException("传入的不是接口");
    	}
    	MapperFactoryBean<?> mapper=new MapperFactoryBean();
    	try {
	    	mapper.setSqlSessionFactory(sqlSessionFactoryBean.getObject());
	        // 映射的接口
	        mapper.setMapperInterface(clazz);
	        // adds the interface to the factory's MyBatis configuration on first use
	        mapper.afterPropertiesSet();
			return mapper.getObject();
		} catch (Exception e) {
			// Any failure, including a checked exception from the factory bean, is rethrown
			// unchecked with the original as cause.
			throw new RuntimeException(e);
		}
    }
}
