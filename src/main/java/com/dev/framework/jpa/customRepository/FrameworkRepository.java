/*
 * Declares a base repository contract, excluded from repository bean scanning, that adds a
 * selective update to the standard JPA repository operations.
 */
package com.dev.framework.jpa.customRepository;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface FrameworkRepository<T, ID extends Serializable> extends JpaRepository<T, ID> {
	public void updateSelective(T entity);
	@Deprecated
	public void partUpdate(ID id,T entity) throws Exception;
}
