/*
 * Looks up system roles by a fragment of the system name, by system, or by the users assigned to
 * them, in both paged and unpaged forms, passing each query straight to the repository.
 */
package com.dev.framework.sso.service;

import com.dev.framework.sso.dao.SysRoleRepository;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
* Title: SysRoleServiceImpl.java
*
* Description: 系统角色
*/
@Named("sysRoleService")
public class SysRoleServiceImpl implements SysRoleService {

    @Inject
    private SysRoleRepository sysRoleRepository;

    /**
     * Used only to turn the users JSON into User objects.
     */
    @Inject
    Gson gson;

    @Override
    public Iterable<SysRole> findAll(Pageable pageable) {
        return sysRoleRepository.findAll(pageable);
    }

    @Override
    public List<SysRole> findBysystem_sysNameContaining(String system_sysName) {
        return sysRoleRepository.findBysystem_sysNameContaining(system_sysName);
    }

    @Override
    public Page<SysRole> findBysystem_sysNameContaining(String system_sysName, Pageable pageable) {
        return sysRoleRepository.findBysystem_sysNameContaining(system_sysName,pageable);
    }

    @Override
    public List<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system) {
        return sysRoleRepository.findBysystemContaining(system);
    }

    @Override
    public Page<SysRole> findBysystemContaining(com.dev.framework.sso.entity.System system, Pageable pageable) {
        return sysRoleRepository.findBysystemContaining(system,pageable);
    }

    @Override
    public List<SysRole> findByUsersIn(String json) {
        // The JSON must be an array of user objects. It is read into a HashSet, so users that are
        // equal by User.equals collapse into one before the query runs.
        Set<User> users = gson.fromJson(json, new TypeToken<HashSet<User>>() { }.getType());
        return sysRoleRepository.findByUsersIn(users);
    }
}
