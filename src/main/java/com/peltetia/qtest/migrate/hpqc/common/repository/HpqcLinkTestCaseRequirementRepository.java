/*
 * Binds HpqcJdbcCrudRepository to the REQ_COVER table and maps each row onto
 * HpqcLinkTestCaseRequirement by matching columns to properties with BeanPropertyRowMapper; there
 * are no queries of its own.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcLinkTestCaseRequirement;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcLinkTestCaseRequirementRepository extends HpqcJdbcCrudRepository<HpqcLinkTestCaseRequirement> {

	@Override
	protected String getTableName() {
		return "REQ_COVER";
	}

	@Override
	protected RowMapper<HpqcLinkTestCaseRequirement> getRowMapper() {
		return new BeanPropertyRowMapper<HpqcLinkTestCaseRequirement>(HpqcLinkTestCaseRequirement.class);
	}
}
