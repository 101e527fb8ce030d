/*
 * Reads user names from the USERS table of one project, skipping the account named _system_user_.
 * findUserNames maps the single column straight to String, while findUsers returns the same rows
 * as DataObject.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcUserRepository extends HpqcJdbcCrudRepository<DataObject> {
	/**
	 * QUERY_FIND_USER_NAMES and USER_QUERY hold the same SQL text; findUserNames uses the first
	 * and findUsers the second, so a change to one does not reach the other.
	 */
	public static final String QUERY_FIND_USER_NAMES = "select us_username from #users where us_username <> '_system_user_'";
	
    public static final String USER_QUERY 
                    = "select us_username from #users where us_username <> '_system_user_'";


	@Override
    protected String getTableName() {
        return "USERS";
    }

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

	public List<String> findUserNames(String hpqcProjectId) {
		Object[] arguments = {};
		// The String.class form of query reads the one selected column of each row as a String.
		return hpqcJdbcTemplate.query(hpqcProjectId, QUERY_FIND_USER_NAMES, arguments, String.class);
	}

	public List<DataObject> findUsers(String hpqcProjectId) {
        LOG.info("Find users of project: {}", hpqcProjectId);
        Object[] arguments = {};
        return hpqcJdbcTemplate.query(hpqcProjectId, USER_QUERY, arguments, new DataObjectRowMapper());
    }
}
