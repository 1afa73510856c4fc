/*
 * Spring Data JPA repository of Right entities with Long ids, typed through FrameworkRepository.
 */
package com.dev.framework.jpa.repository;

import com.dev.framework.jpa.customRepository.FrameworkRepository;
import com.dev.framework.sso.entity.Right;

public interface SelectiveRightRepository extends FrameworkRepository<Right, Long> {
}
