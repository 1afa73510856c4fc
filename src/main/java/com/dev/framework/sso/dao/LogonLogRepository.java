/*
 * Spring Data repository that searches LogonLog records by login id, log type and date.
 */
package com.dev.framework.sso.dao;

import com.dev.framework.core.annotation.EntityClass;
import com.dev.framework.core.annotation.Forbid;
import com.dev.framework.core.annotation.Gateway;
import com.dev.framework.sso.entity.LogonLog;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("logonLogRepository")
@EntityClass(entityClass = LogonLog.class)
@Forbid(forbiddenMethods = {"deleteAll"})
@Gateway
public interface LogonLogRepository extends CrudRepository<LogonLog, Long> {


    // A null argument switches off its filter; loginId is matched as a substring, and the dates
    // are compared as text against the first ten characters of logTime, inclusive, so they must
    // share that text form; rows come newest first.
    @Query(" from LogonLog l where (l.loginId like CONCAT('%',:loginId,'%') or :loginId is null) " +
            "and (substring(l.logTime,1,10)>=:startTime or :startTime is null) and (substring(l.logTime,1,10)<=:endTime or :endTime is null) order by l.logTime desc")
    public List<LogonLog> findByCondition(@Param("startTime") String startTime, @Param("endTime") String endTime, @Param("loginId") String loginId);

    List<LogonLog> getByLoginIdAndLogTypeOrderByLogTimeDesc(String loginId, String logType);

    // Substring match on loginId through JPQL; a null loginId returns every row.
    @Query(" from LogonLog l where (l.loginId like CONCAT('%',:loginId,'%') or :loginId is null)")
    List<LogonLog> findByLoginIdOrderByLogTimeDesc(String loginId);
}
