/*
 * Points the inherited CRUD queries at the cycl_fold table and returns rows as DataObject
 * instances via DataObjectRowMapper; it adds no methods beyond these two hooks.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcCycleFolderRepository extends HpqcJdbcCrudRepository<DataObject> {

	@Override
	protected String getTableName() {
		return "cycl_fold";
	}

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}
}
