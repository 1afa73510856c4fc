/*
 * Serves rights and menus for the rightService bean. Right lookups pass straight to
 * RightRepository. findAllMenu loads a system's menu list and marks home entries as open through
 * buildMenu. getPermission turns raw role and menu rows into Menu objects tagged with their role
 * id.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.sso.dao.RightRepository;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.Right;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Named("rightService")
public class RightServiceImpl implements RightService {

	@Inject
	private RightRepository rightRepository;
	
	@Inject
	Gson gson;

	
	@Override
	public List<Right> findBySystem(com.dev.framework.sso.entity.System system) {
		return rightRepository.findBySystem(system);
	}

	
	@Override
	public List<Right> findByRightNameContaining(com.dev.framework.sso.entity.System name) {
		return rightRepository.findByRightNameContaining(name);
	}


	
	@Override
	public Page<Right> findByRightNameContaining(String name, Pageable pageable) {
		return rightRepository.findByRightNameContaining(name, pageable);
	}


	
	/**
	 * systemId is bound from the session attribute of that name and parsed with Long.parseLong, so
	 * a null or non-numeric value throws NumberFormatException.
	 */
	@Override
	public List<Menu> findAllMenu(@SessionAttribute("systemId") String systemId) {
		return buildMenu(rightRepository.findRightMenu(Long.parseLong(systemId)));
	}
	
	/**
	 * Copies the menus in order into a new list, and the input list must not be null. A menu with
	 * a null url would throw NullPointerException at the indexOf check.
	 */
	private List<Menu> buildMenu(List<Menu> list) {
		List<Menu> menus = new ArrayList<Menu>();
		if (list.size() > 0) {
			Iterator<Menu> iter = list.iterator();
			while (iter.hasNext()) {
				Menu menu = iter.next();
				// menus whose url contains "home" are opened by default
				if (menu.getUrl().indexOf("home") != -1) {
					menu.setOpen(true);
				}
				menus.add(menu);
			}
		}
		return menus;
	}

	
	@Override
	public List<Menu> getPermission(List<Long> roleIds, Long systemId) {
		List<Menu> menus = new ArrayList<Menu>();
		// Each row holds the role id in column 0 and a numeric id in column 1, which become long
		// values through Number, so any numeric column type works. Columns 3 and 2 go to the Menu
		// constructor as strings, in that order.
		for (Object[] row : rightRepository.queryMenuPermission(roleIds, systemId)) {
			Menu menu = new Menu(((Number) row[1]).longValue(), null, (String) row[3], (String) row[2]);
			menu.setRoleId(((Number) row[0]).longValue());
			menus.add(menu);
		}
		return menus;
	}

}
