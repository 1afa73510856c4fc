package com.dev.framework.jpa.repository;

import com.dev.framework.jpa.customRepository.FrameworkRepositoryimpl;

import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Repositories of this package on FrameworkRepositoryimpl, for a child context of the start's context
 * (no @Configuration, so the start's component scan leaves it out).
 */
@EnableJpaRepositories(basePackageClasses = SelectiveRightRepository.class, repositoryBaseClass = FrameworkRepositoryimpl.class)
public class SelectiveRepositories {
}
