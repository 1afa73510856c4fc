/*
 * Looks up the groups of a given System entity for the groupService bean, passing the System, and
 * in the paged form the Pageable first, unchanged to GroupRepository. The list form returns every
 * match, and the paged form returns only the page the Pageable selects.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.GroupRepository;
import com.dev.framework.sso.entity.Group;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Named("groupService")
public class GroupServiceImpl implements GroupService {
	
	@Inject
	private GroupRepository groupRepository;
	
	@Override
	public List<Group> findBySystem(com.dev.framework.sso.entity.System system) {
		return groupRepository.findBySystem(system);
	}

	@Override
	public Page<Group> findBySystem(Pageable pageable,com.dev.framework.sso.entity.System system) {
		return groupRepository.findBySystem(pageable,system);
	}

}
