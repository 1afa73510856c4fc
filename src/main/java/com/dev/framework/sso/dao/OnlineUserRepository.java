/*
 * Spring Data repository for OnlineUser records, with bulk deletes by login and session and
 * searches by login id and login date.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.sso.entity.OnlineUser;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository("onlineUserRepository")
@EntityClass(entityClass=OnlineUser.class)
@Forbid(forbiddenMethods={"deleteAll"})
public interface OnlineUserRepository
        extends CrudRepository<OnlineUser, Long> {

    // Bulk JPQL delete returning the number of removed rows; it joins the caller's transaction or
    // opens one, and it bypasses the persistence context, so OnlineUser objects already loaded
    // stay there unchanged.
    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query("delete from OnlineUser t where t.loginId = :loginId")
    int deleteByLoginId(@Param("loginId")String loginId);

    // Removes only rows matching both login and session, leaving the login's other sessions in
    // place.
    @Modifying
    @Transactional(propagation = Propagation.REQUIRED)
    @Query("delete from OnlineUser t where t.loginId = :loginId and t.sessionId=:sessionId")
    int deleteByLoginIdAndSessionId(@Param("loginId")String loginId,@Param("sessionId")String sessionId);

    @Query(" from OnlineUser t where (t.loginId like CONCAT('%',:loginId,'%') or :loginId is null) ")
    List<OnlineUser> queryAll(@Param("loginId")String loginId);

    OnlineUser findByLoginIdAndLogIP(
            String loginId,
            String logIP
    );

    // loginId may be null to drop its filter, but the date bounds have no null check, so both must
    // be given; they are compared as text with the first ten characters of logTime, inclusive at
    // both ends.
    @Query(" from OnlineUser t where  substring(t.logTime,1,10) between :starTime and :endTime " +
            " and  (t.loginId like CONCAT('%',:loginId,'%') or :loginId is null)")
    List<OnlineUser> queryAll(@Param("loginId")String loginId,@Param("starTime")String starTime,@Param("endTime")String endTime);
}
