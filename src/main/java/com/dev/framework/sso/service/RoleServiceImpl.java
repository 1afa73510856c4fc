/*
 * Manages roles for the SSO service: it creates and updates roles, lists them by system, owner or
 * name, and keeps track of which menus and services each role grants. The current session supplies
 * the logged-in user's id and system, and these scope new roles, role searches and the menu tree
 * offered for editing. Menu grants live in two stores: a flat role-right link table written by
 * saveRoleRight, and a role right tree of (role, menu, parent menu) rows written by
 * updateRoleRightTree. saveRoleMenuList can also push added and removed tree rows, plus the
 * ancestors of each added menu, into the user right tree of every user holding the role, and then
 * it rewrites the role tree.
 */
package com.dev.framework.sso.service;

import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.sso.dao.MenuServiceRepository;
import com.dev.framework.sso.dao.MenuTreeRepository;
import com.dev.framework.sso.dao.RightRepository;
import com.dev.framework.sso.dao.RoleRepository;
import com.dev.framework.sso.dao.RoleRightDao;
import com.dev.framework.sso.dao.RoleRightTreeRepository;
import com.dev.framework.sso.dao.SystemRepository;
import com.dev.framework.sso.dao.UserRepository;
import com.dev.framework.sso.dao.UserRightTreeRepository;
import com.dev.framework.sso.entity.Menu;
import com.dev.framework.sso.entity.MenuService;
import com.dev.framework.sso.entity.Right;
import com.dev.framework.sso.entity.Role;
import com.dev.framework.sso.entity.RoleRightTree;
import com.dev.framework.sso.entity.User;
import com.dev.framework.sso.entity.UserRightTree;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
* Title: RoleServiceImpl.java
*
* Description: 角色业务操作接口实现类
*/
@Named("roleService")
public class RoleServiceImpl implements RoleService {

    /**
     * Besides storing roles, answers role-to-right and role-to-user queries such as saveRoleRight,
     * getRoleRight, checkRoleUser and findUserIdListByRoleId.
     */
    @Inject
    private RoleRepository roleRepository;
    @Inject
    SystemRepository systemRepository;
    /**
     * Clears a role's menu links and writes the role's service rights in saveRoleRight.
     */
    @Inject
    RoleRightDao roleRightDao;
    @Inject
    private MenuServiceRepository menuServiceRepository;
    /**
     * Holds the role right tree, one row per role, menu and parent menu, which is read to mark
     * granted menus and to diff changes.
     */
    @Inject
    private RoleRightTreeRepository roleRightTreeRepository;
    /**
     * Answers parent-menu lookups within one system; used to walk from a menu up to its top-level
     * menu.
     */
    @Inject
    private MenuTreeRepository menuTreeRepository;
    /**
     * Per-user tree rows that saveRoleMenuList keeps in step with role changes, matched by user,
     * menu and parent menu.
     */
    @Inject
    private UserRightTreeRepository userRightTreeRepository;
    @Inject
    private RightRepository rightRepository;

    @Inject
    private UserRepository userRepository;

    /**
     * Resolves the logged-in user from the session's user id and supplies that user's own menu
     * list.
     */
    @Inject
    private UserService userService;

    /**
     * Looked up on every call, so each method reads the session that is current at that moment
     * rather than one captured when the bean was built.
     */
    private FrameworkSession session() { return CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession(); }

    /**
     * Parses the JSON form of the system that is stored in the session.
     */
    @Inject
    Gson gson;

    private static Log logger = LogFactory.getLog(RoleServiceImpl.class);

    @Override
    public List<Role> findBySystemEntity(String systemStr) {
        // Concatenating with an empty string turns an absent attribute into the text "null", which
        // Gson parses to a null System.
        com.dev.framework.sso.entity.System system = gson.fromJson(session().getAttribute("system") + "",
                com.dev.framework.sso.entity.System.class);
        return roleRepository.findBySystem(system);
    }

    @Override
    public Page<Role> findBySystem(Pageable pageable, com.dev.framework.sso.entity.System system) {
        return roleRepository.findBySystem(pageable, system);
    }

    /**
     * 添加/修改角色
     */
    @Override
    public Role saveOrUpdate(String sessionid, Role role) throws ServiceException{
        // On both the create and the update path the role's owner is set to the logged-in user,
        // resolved by login id.
        String loginId = session().getUserId();
        User user = userService.getUserByLoginId(loginId);
        // A null id marks a new role; only this branch attaches the user's system and checks the
        // name, while updates save the role as given apart from its owner.
        if (null == role.getId()) {
            com.dev.framework.sso.entity.System system = null;
            //判断用户所属系统，如果存在则保存进角色
            if (null != user.getSystemId()) {
                system = systemRepository.findById(user.getSystemId());
                if (null != system) {
                    role.setSystem(system);
                }
            }
            // Any role returned for the same name makes this throw ServiceException with code 1
            // before anything is saved.
            if (null != roleRepository.getByRoleName(role.getRoleName())) {
                throw new ServiceException(1, "角色名称重复");
            }
            role.setUserId(user.getId());
            return roleRepository.save(role);
        } else {
            role.setUserId(user.getId());
            return roleRepository.save(role);
        }

    }

    @Override
    public void delete(Long id) {
        roleRepository.delete(id);
    }

    /**
     * 根据角色项查询角色
     *
     * @param roleName
     * @return
     */
    @Override
    public List<Role> findByRoleName(String roleName) {
        // A null filter is passed on as the empty string, so the repository never receives null.
        roleName = (roleName == null ? "" : roleName);
        return roleRepository.findByRoleName(roleName);
    }

    /**
     * 根据系统查询角色
     *
     * @param systemId
     * @return
     */
    @Override
    public List<Role> findBySystem(@SessionAttribute(value = "systemId") String systemId) {
        // systemId comes from the session attribute named in the annotation; a null or non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        return roleRepository.findBySystemId(Long.parseLong(systemId));
    }

    /**
     * 保存菜单与角色之间的关系
     */
    @Override
    public int saveRoleRight(List<Menu> list) throws ServiceException {
        // Replaces a role's menu links with the given menus and grants the services linked to
        // them. All menus are taken to belong to one role: the first menu's role id selects which
        // links are cleared, and the last menu's role id receives the services. Returns the sum of
        // the counts that saveRoleRight reports; a null or empty list returns 0 and leaves the
        // existing links as they are.
        int count = 0;
        if (list != null && list.size() > 0) {
            // Clearing first makes the save a full replacement rather than a merge.
            roleRightDao.deleteByRoleId(list.get(0).getRoleId());
            Menu menu = null;
            Iterator<Menu> iter = list.iterator();
            while (iter.hasNext()) {
                menu = iter.next();
                count += roleRepository.saveRoleRight(menu.getRoleId(), menu.getId());
            }
            if (null != menu) {
                List<Right> services = new ArrayList<Right>();
                List<MenuService> menuServiceList = new ArrayList<>();
                for (Menu m : list) {
                    // Menus whose url contains "home" contribute no services, though their menu
                    // link is still saved above.
                    if (m.getUrl().indexOf("home") == -1) {
                        menuServiceList.addAll(menuServiceRepository.findByRightId(m.getId()));
                    }
                }

                if (menuServiceList.size() > 0) {
                    for (MenuService menuService : menuServiceList) {
                        // Each menu-service link is resolved to its service rights; the same right
                        // can be added more than once when several menus share a service.
                        services.addAll(roleRightDao.queryServiceById(menuService.getServiceId()));
                    }
                }
                if (services.size() > 0) {
                    // Written once for the whole batch, under the last iterated menu's role id.
                    roleRightDao.saveRoleServiceRightNoDel(menu.getRoleId(), services);
                }
            }

        }

        return count;
    }

    /**
     * 删除角色的菜单权限
     *
     * @param roleId
     */
    @Override
    public int deleteRoleRight(Long roleId) {
        return roleRepository.deleteRoleRight(roleId);
    }

    /**
     * 查询某个角色保存的非菜单权限
     *
     * @param roleId
     * @return
     */
    @Override
    public List<String> getRoleRight(Long roleId) {
        return roleRepository.getRoleRight(roleId);
    }

    @Override
    public boolean checkRoleUser(Long roleId) {
        // True only when the count from the repository is positive.
        if (roleRepository.checkRoleUser(roleId) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public List<Role> findRoleList(Long systemId, Long userId, String roleName) throws ServiceException {
        // systemId is required; userId and roleName are passed through as given, even when null.
        if (systemId == null) {
            throw new ServiceException(1, "系统ID不能为空!");
        }
        return roleRepository.findRoleList(systemId, userId, roleName);
    }

    @Override
    public List<Role> findSsoRoleList(String roleName) throws ServiceException {
        String loginId = session().getUserId();
        User user = userService.getUserByLoginId(loginId);
        // Scopes the search to the logged-in user's system and id; a user with no system id gets
        // the ServiceException from findRoleList.
        return findRoleList(user.getSystemId(), user.getId(), roleName);
    }

    @Override
    public List<Menu> findRoleMenuList(String sessionid,Long roleId) throws ServiceException {
        String loginId = session().getUserId();
        User user = userService.getUserByLoginId(loginId);
        List<Menu> menuList = new ArrayList<>();
        // A user whose parent id equals their own id counts as an administrator and is offered the
        // whole system tree; anyone else is offered only the menus they hold. In both cases the
        // role's current grants come back checked.
        if (user.getId().equals(user.getParentId())) { //如果是管理员
            menuList = getAdminMenu(user.getSystemId(),roleId);
        } else { //如果是操作员
            menuList = getOperatorMenu(user.getSystemId(),roleId);
        }
        return menuList;
    }

    private List<Menu> getAdminMenu(Long systemId,Long roleId) {
        List<Menu> menuList = new ArrayList<>();
        List<Long> rightIdList = new ArrayList<>();
        List<Object[]> tempList = rightRepository.findAdminTreeList(systemId);
        // The menu ids in the role's right tree decide which of the returned menus are checked.
        List<RoleRightTree> roleTreeList = roleRightTreeRepository.findRoleRightTreeList(roleId);
        for (RoleRightTree roleTree : roleTreeList) {
            rightIdList.add(roleTree.getMenuId());
        }
        if (CollectionUtils.isNotEmpty(tempList)) {
            for (Object[] objs : tempList) {
                menuList.add(objsToMenu(objs,rightIdList));
            }
        }
        return menuList;
    }

    private List<Menu> getOperatorMenu(Long systemId, Long roleId) throws ServiceException {
        List<Long> rightIdList = new ArrayList<>();
        // Starts from the logged-in user's own menus, so the tree offered for editing is limited
        // to menus this operator already holds.
        List<Menu> menuList = userService.findLoginUserMenuList(null);
        List<Object[]> roleMenuList = rightRepository.findRoleMenu(systemId, roleId);
        if (CollectionUtils.isNotEmpty(roleMenuList)) {
            for (Object[] objs : roleMenuList) {
                // The first column of each row is compared with menu ids and must be numeric; a
                // null value becomes the empty string, and Long.parseLong throws on it.
                rightIdList.add(Long.parseLong(toString(objs[0])));
            }
        }

        if (CollectionUtils.isNotEmpty(menuList)) {
            for (Menu menu : menuList) {
                // Menus whose url contains "home" or "menu" are marked open, and only menus the
                // role already grants are marked checked.
                if (menu.getUrl().indexOf("home") != -1 || menu.getUrl().indexOf("menu") != -1) {
                    menu.setOpen(true);
                }
                if (CollectionUtils.isNotEmpty(rightIdList) && rightIdList.contains(menu.getId())) {
                    menu.setChecked(true);
                }
            }
        }

        return menuList;
    }

    /**
     * Builds a Menu from one admin tree row. Columns 0 and 1 are parsed as Longs and must be
     * numeric, and columns 2 and 3 are passed as text, with null read as the empty string. The
     * open and checked flags follow the same rules as getOperatorMenu.
     */
    private Menu objsToMenu(Object[] objs,List<Long> rightIdList) {
        Menu menu = new Menu(Long.parseLong(toString(objs[0])),Long.parseLong(toString(objs[1])),toString(objs[2]),toString(objs[3]));
        if (menu.getUrl().indexOf("home") != -1 || menu.getUrl().indexOf("menu") != -1) {
            menu.setOpen(true);
        }
        if (CollectionUtils.isNotEmpty(rightIdList) && rightIdList.contains(menu.getId())) {
            menu.setChecked(true);
        }
        return menu;
    }

    /**
     * Maps null to the empty string so that text columns never hold null.
     */
    private String toString(Object o) {
        if (o == null) {
            return "";
        }
        return o.toString();
    }



    @Override
    public int saveSsoRoleMenuList(boolean isUpdateRelateUser, Long roleId, List<Menu> menuList) {
        int count = 0;
        // The system id is read from the session; when it is absent nothing is saved and 0 is
        // returned.
        Object systemId = session().getAttribute("systemId");
        try {
            if (systemId != null) {
                count = saveRoleMenuList(isUpdateRelateUser,Long.parseLong(systemId.toString()),roleId,menuList);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public int saveRoleMenuList(boolean isUpdateRelateUser,Long systemId, Long roleId, List<Menu> menuList) throws ServiceException {
        int count = 0;
        // Without user propagation, the role tree is simply rewritten and the number of rows
        // written is returned.
        if (!isUpdateRelateUser) { //是否修改关联用户的权限树数据
            count = updateRoleRightTree(roleId,menuList); //更新角色权限树数据
        } else {

            List<RoleRightTree> addRoleTreeList = new ArrayList<>();
            List<RoleRightTree> allAddRoleTreeList = new ArrayList<>();
            List<RoleRightTree> deleteRoleTreeList = new ArrayList<>();
            // The propagation path diffs the submitted menus against the role's stored tree.
            // Example: stored menus {1, 2} and submitted {2, 3} give added {3} and deleted {1},
            // and menu 2 is left alone.
            List<Long> pageMenuIdList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(menuList)) {
                for (Menu m : menuList) {
                    pageMenuIdList.add(m.getId());
                }
            }
            List<RoleRightTree> roleTreeList = roleRightTreeRepository.findRoleRightTreeList(roleId);
            List<Long> dbMenuIdList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(roleTreeList)) {
                for (RoleRightTree t : roleTreeList) {
                    dbMenuIdList.add(t.getMenuId());
                }
            }
            // The diff runs only when both the stored tree and the submitted list are non-null;
            // otherwise both change lists stay empty.
            if (roleTreeList != null && menuList != null) {
                for (Menu m : menuList) {
                    Long menuId = m.getId();
                    if (!dbMenuIdList.contains(menuId)) {
                        RoleRightTree rt = new RoleRightTree();
                        // New rows take the role id carried by each menu, not the roleId argument,
                        // together with the parent id submitted with that menu.
                        rt.setRoleId(m.getRoleId());
                        rt.setMenuId(m.getId());
                        rt.setParentMenuId(m.getpId());
                        addRoleTreeList.add(rt);
                    }
                }

                for (RoleRightTree t : roleTreeList) {
                    Long menuId = t.getMenuId();
                        if (!pageMenuIdList.contains(menuId)) {
                            deleteRoleTreeList.add(t);
                        }
                }
            }
            allAddRoleTreeList.addAll(addRoleTreeList);
            // Ancestors are gathered only for added rows; removing a menu does not remove its
            // ancestors.
            List<RoleRightTree> tempTreeList = getParentMenuListByRecursive(systemId,roleId,addRoleTreeList); //获取该新增节点的所有父节点
            if (CollectionUtils.isNotEmpty(tempTreeList)) {
                allAddRoleTreeList.addAll(tempTreeList);
            }


            // User trees are touched only when something changed, but the role tree is rewritten
            // afterwards either way.
            if (CollectionUtils.isNotEmpty(allAddRoleTreeList) || CollectionUtils.isNotEmpty(deleteRoleTreeList)) {
                //新增属于该角色对应的用户权限树对象
                List<Long> tempIdList = roleRepository.findUserIdListByRoleId(roleId);
                List<Long> userIdList = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(tempIdList)) {
                    for (Object obj : tempIdList) {
                        // Each id is converted through its string form, so whatever numeric type
                        // the query yields ends up as a Long.
                        userIdList.add(Long.parseLong(obj.toString()));
                    }
                }


                if (CollectionUtils.isNotEmpty(userIdList)) {
                    for (Long userId : userIdList) {
                        if (CollectionUtils.isNotEmpty(allAddRoleTreeList)) {
                            for (RoleRightTree rrt : allAddRoleTreeList) {
                                Long addMenuId = rrt.getMenuId();
                                if (addMenuId != null) {
                                    UserRightTree tmpTree = new UserRightTree();
                                    tmpTree.setMenuId(addMenuId);
                                    tmpTree.setParentMenuId(rrt.getParentMenuId());
                                    tmpTree.setUserId(userId);
                                    // A user row is inserted only when no row with the same user,
                                    // menu and parent menu exists yet; count rises once per
                                    // inserted row.
                                    Long urtId = userRightTreeRepository.findId(userId,addMenuId,rrt.getParentMenuId());
                                    if (urtId == null) {
                                        userRightTreeRepository.save(tmpTree);
                                        count++;
                                    }

                                }
                            }
                        }


                        if (CollectionUtils.isNotEmpty(deleteRoleTreeList)) {
                            for (RoleRightTree rrt : deleteRoleTreeList) {
                                Long deleteMenuId = rrt.getMenuId();
                                if (deleteMenuId != null) {
                                    // Only the row matching user, menu and parent menu is deleted,
                                    // and count rises once per deleted row.
                                    Long urtId = userRightTreeRepository.findId(userId,deleteMenuId,rrt.getParentMenuId());
                                    if (urtId != null) {
                                        userRightTreeRepository.delete(urtId);
                                        count++;
                                    }

                                }
                            }
                        }

                    }
                }
            }

            //更新角色树数据
            updateRoleRightTree(roleId,menuList);
        }
        // On the propagation path the count covers user tree inserts and deletes only; the rows
        // written by the final role tree rewrite are not added to it.
        return count;
    }



    /**
     * 逐级查询新增节点的所有上级节点数据记录
     * @param addRoleTreeList
     * @return
     */
    private List<RoleRightTree> getParentMenuListByRecursive(Long systemId,Long roleId,List<RoleRightTree> addRoleTreeList) {
        // Walks from each added menu up to its top-level menu and emits one (menu, parent) row per
        // step for the given role. Example: if menu 30's parent is 20, 20's parent is 10 and 10's
        // parent is itself, the rows are 30→20, 20→10 and 10→10. The walk stops early when a
        // lookup returns null, which means the menu is outside the system's tree, or when the id
        // reaches 0. Rows shared by sibling menus are not deduplicated.
        List<RoleRightTree> parentTreeList = new ArrayList<>();
        List<RoleRightTree> levelList = new ArrayList<>();
        for (RoleRightTree t : addRoleTreeList) {
            Long menuId = t.getMenuId();
            RoleRightTree tree = null;
            while (menuId != 0L) {
                tree = new RoleRightTree();
                tree.setMenuId(menuId);
                // The lookup result becomes both this row's parent and the menu for the next step.
                menuId = menuTreeRepository.findParentMenuId(systemId,menuId);
                if (menuId == null) { //不在该系统的菜单树中
                    break;
                }
                tree.setParentMenuId(menuId);
                tree.setRoleId(roleId);
                levelList.add(tree);
                if (menuId.equals(tree.getMenuId())) { //顶级菜单的上级是其自身
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(levelList)) {
            parentTreeList.addAll(levelList);
        }
        return parentTreeList;
    }

    /**
     * Returns the entries in their original order, keeping only the first of any repeats; what
     * counts as a repeat is decided by RoleRightTree.equals.
     */
    public List<RoleRightTree> singleElement(List<RoleRightTree> addRoleTreeList) {
        List<RoleRightTree> single = new ArrayList<>();
        Iterator<RoleRightTree> it = addRoleTreeList.iterator();
        while (it.hasNext()) {
            RoleRightTree roleRight = it.next();
            if(!single.contains(roleRight)){
                single.add(roleRight);
            }
        }
        return single;
    }


    /**
     * 新增一级层级的递归方式查询
     * @param addRoleTreeList
     * @return
     */
    private List<RoleRightTree> getParentMenuList(Long systemId,Long roleId,List<RoleRightTree> addRoleTreeList) {

        List<RoleRightTree> parentTreeList = new ArrayList<>();
        for (RoleRightTree t : addRoleTreeList) {
            List<RoleRightTree> levelList = new ArrayList<>();
            if (t.getParentMenuId() == 0L) {
            } else {
                Long parentMenuId1 = menuTreeRepository.findParentMenuId(systemId,t.getMenuId());
                Right r = rightRepository.findOne(t.getMenuId());
                if (parentMenuId1 != null && r != null && !parentMenuId1.equals(t.getMenuId()) && r.getRightContent().indexOf("menu") != -1) {
                    RoleRightTree tree1 = new RoleRightTree();
                    tree1.setMenuId(t.getMenuId());
                    tree1.setParentMenuId(parentMenuId1);
                    tree1.setRoleId(roleId);
                    levelList.add(tree1);


                    Long parentMenuId2 = menuTreeRepository.findParentMenuId(systemId,parentMenuId1);
                    if (parentMenuId2 != null && !parentMenuId2.equals(parentMenuId1)) {
                        RoleRightTree tree2 = new RoleRightTree();
                        tree2.setMenuId(parentMenuId1);
                        tree2.setParentMenuId(parentMenuId2);
                        tree2.setRoleId(roleId);
                        levelList.add(tree2);


                        Long parentMenuId3 = menuTreeRepository.findParentMenuId(systemId,parentMenuId2);
                        if (parentMenuId3 != null && !parentMenuId3.equals(parentMenuId2)) {
                            RoleRightTree tree3 = new RoleRightTree();
                            tree3.setMenuId(parentMenuId2);
                            tree3.setParentMenuId(parentMenuId3);
                            tree3.setRoleId(roleId);
                            levelList.add(tree3);
                            Long parentMenuId4 = menuTreeRepository.findParentMenuId(systemId,parentMenuId3);
                            if (parentMenuId4 != null && !parentMenuId4.equals(parentMenuId3)) {
                                RoleRightTree tree4 = new RoleRightTree();
                                tree4.setMenuId(parentMenuId3);
                                tree4.setParentMenuId(parentMenuId4);
                                tree4.setRoleId(roleId);
                                levelList.add(tree4);
                            } else if (parentMenuId4 != null && parentMenuId4.equals(parentMenuId3)) {
                                RoleRightTree topTree = new RoleRightTree();
                                topTree.setMenuId(parentMenuId4);
                                topTree.setParentMenuId(parentMenuId4);
                                topTree.setRoleId(roleId);
                                levelList.add(topTree);
                            }
                        } else if (parentMenuId3 != null && parentMenuId3.equals(parentMenuId2)) {
                            RoleRightTree topTree = new RoleRightTree();
                            topTree.setMenuId(parentMenuId3);
                            topTree.setParentMenuId(parentMenuId3);
                            topTree.setRoleId(roleId);
                            levelList.add(topTree);
                        }
                    } else if (parentMenuId2 != null && parentMenuId2.equals(parentMenuId1)) {
                        RoleRightTree topTree = new RoleRightTree();
                        topTree.setMenuId(parentMenuId2);
                        topTree.setParentMenuId(parentMenuId2);
                        topTree.setRoleId(roleId);
                        levelList.add(topTree);
                    }
                } else if (parentMenuId1 != null && parentMenuId1.equals(t.getMenuId())) {
                    RoleRightTree topTree = new RoleRightTree();
                    topTree.setMenuId(parentMenuId1);
                    topTree.setParentMenuId(parentMenuId1);
                    topTree.setRoleId(roleId);
                    levelList.add(topTree);
                }
            }
            if (CollectionUtils.isNotEmpty(levelList)) {
                parentTreeList.addAll(levelList);
            }
        }

        return parentTreeList;
    }

    /**
     * Replaces the role's whole tree: every stored row for roleId is deleted, then one row per
     * menu is saved with that menu's role id, id and parent id. A null or empty list leaves the
     * role with no tree rows and returns 0; otherwise the count equals the list size.
     */
    private int updateRoleRightTree(Long roleId,List<Menu> list) {
        int count = 0;
        roleRightTreeRepository.deleteByRoleId(roleId);
        //保存角色对应的菜单关系树数据
        if (list != null && list.size() > 0) {

            for (Menu menu : list) {
                count ++;
                RoleRightTree tree = new RoleRightTree();
                tree.setRoleId(menu.getRoleId());
                tree.setMenuId(menu.getId());
                tree.setParentMenuId(menu.getpId());
                roleRightTreeRepository.save(tree);
            }
        }
        return count;
    }



}
