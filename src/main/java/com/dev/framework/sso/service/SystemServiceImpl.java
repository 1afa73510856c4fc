/*
 * Decides whether a group of users may enter a system and looks systems up by name or id. The
 * permission check decodes the users from JSON, loads the system roles those users hold, and
 * accepts the system when any of those roles points to it. Otherwise it refuses with an exception.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.sso.dao.SysRoleRepository;
import com.dev.framework.sso.dao.SystemRepository;
import com.dev.framework.sso.entity.SysRole;
import com.dev.framework.sso.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

/**
* Title: SystemServiceImpl.java
*
* Description: 系统中心对象接口实现类
*/
@Named("systemService")
public class SystemServiceImpl implements SystemService{

    @Inject
    private SysRoleRepository sysRoleRepository;
    @Inject
    private SystemRepository systemRepository;

    @Inject
    Gson gson;

    public com.dev.framework.sso.entity.System updateSystemSession(com.dev.framework.sso.entity.System system,
            String json) throws ServiceException {
        // The JSON must be an array of user objects; equal users collapse in the HashSet.
        Set<User> users = gson.fromJson(json, new TypeToken<HashSet<User>>() { }.getType());
        List<SysRole> sysRoles = sysRoleRepository.findByUsersIn(users);
        boolean hasPermission = false;
        for (SysRole sysRole : sysRoles) {
            // Roles without a system are skipped; access needs a role whose system id equals the
            // given system's id.
            if (sysRole.getSystem() != null && sysRole.getSystem().getId().equals(system.getId())) {
                hasPermission = true;
                break;
            }
        }
        if (hasPermission) {
            // The given system is returned unchanged, and nothing is written to the session here.
            return system;
        } else {
            // A refusal carries code 1 and the system's name as its message.
            throw new ServiceException(1, system.getSysName(),null );
        }
    }

    //获取当前系统名称
    public String getSystemName(com.dev.framework.sso.entity.System system) throws ServiceException {
        // Reads the name from the given object without any repository lookup.
        return system.getSysName();
    }

    //根据系统名称获取系统中心对象
    public com.dev.framework.sso.entity.System getSystemByName(String sysName) {
        return systemRepository.findBySysName(sysName);
    }

    //根据系统ID查找该系统中心对象
    public com.dev.framework.sso.entity.System findById(Long id) {
        return systemRepository.findById(id);
    }
}
