package com.dev.framework.sso.dao;

import com.dev.framework.sso.entity.Menu;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.LongType;

@Named
public class MenuPermissionDao {

    @Inject
    private EntityManager em;

    /**
     * Menus of the given roles in the given system. Rows map to Menu by column alias.
     */
    public List<Menu> queryMenuPermission(List<Long> roles, Long systemId) {
        List<Menu> list = new ArrayList<>();
        Query query = em.createNativeQuery("select a.role_id as RoleId ,a.right_id as id,b.right_content as url,b.right_name as name from t_ref_role_right a, t_right b where a.right_id = b.id and a.role_id in(:roles)  and b.system_id=:systemId and b.right_content like '%menu%'  order by a.role_id  ");
        query.setParameter("roles", roles);
        query.setParameter("systemId", systemId);
        // aliasToBean needs each alias (RoleId, id, url, name) to match a Menu property; the ids are
        // read as Long, the type of Menu's setters.
        query.unwrap(SQLQuery.class).addScalar("RoleId", LongType.INSTANCE).addScalar("id", LongType.INSTANCE)
                .addScalar("url").addScalar("name").setResultTransformer(Transformers.aliasToBean(Menu.class));
        // If the query fails, the stack trace is printed and an empty list is returned rather than
        // an exception.
        try {
            list = query.getResultList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
