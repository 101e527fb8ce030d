/*
 * Binds the inherited queries to the CYCLE table via DataObjectRowMapper and adds an aggregate
 * lookup of the date span across all cycles.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcCycleRepository extends HpqcJdbcCrudRepository<DataObject> {

	@Override
	protected String getTableName() {
		return "CYCLE";
	}

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

    public List<DataObject> findDates(String hpqcProjectId) {
    	// The aliases keep the column names on the single row holding the earliest open date and
    	// the latest close date. An empty table still yields one row, filled with nulls.
    	String query = "select min(cy_open_date) as cy_open_date, max(cy_close_date) as cy_close_date from #cycle";
    	return hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[]{}, getRowMapper());
    }
}
