/*
 * Reads the STEP table and returns the step rows logged for one test run, mapped to DataObject.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcRunStepRepository extends HpqcJdbcCrudRepository<DataObject> {
	@Override
	protected String getTableName() {
		return "STEP";
	}

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

	public List<DataObject> findTestStepLogOfTestRun(String hpqcProjectId, Integer testRunId) {
		// Rows come back in ascending st_step_order.
		String query = "select * from #step where st_run_id = ? order by st_step_order asc";
		List<DataObject> dataObjects = hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[] {testRunId}, getRowMapper());
		// A null result from the template is replaced by an immutable empty list; a non-null list
		// is returned as it came.
		if(null == dataObjects) {
			return Collections.emptyList();
		}

		return dataObjects;
	}
}
