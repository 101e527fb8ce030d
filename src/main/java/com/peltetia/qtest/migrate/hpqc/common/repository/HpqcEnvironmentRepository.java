/*
 * Binds HpqcJdbcCrudRepository to the environments table and maps rows onto HpqcEnvironmentType by
 * matching column names to bean properties via BeanPropertyRowMapper; querying is left to the
 * inherited methods.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcEnvironmentType;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcEnvironmentRepository extends HpqcJdbcCrudRepository<HpqcEnvironmentType> {

	@Override
	protected String getTableName() {
		return "environments";
	}

	@Override
	protected RowMapper<HpqcEnvironmentType> getRowMapper() {
		 return new BeanPropertyRowMapper<HpqcEnvironmentType>(HpqcEnvironmentType.class);
	}
}
