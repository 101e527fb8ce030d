/*
 * Binds the shared base repository to the TEST table, with DataObject rows built by
 * DataObjectRowMapper; this class adds no queries.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcTestRepository extends HpqcJdbcCrudRepository<DataObject> {
	@Override
	protected String getTableName() {
		return "TEST";
	}

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}
}
