/*
 * Gives the base repository the REQ table with DataObject rows, and adds a count of the
 * requirements that have a given rq_father_id.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcRequirementRepository extends HpqcJdbcCrudRepository<DataObject> {
    /**
     * count(*) always returns one row, holding 0 when no requirement has that father.
     */
    private static final String COUNT_BY_RQ_FATHER_ID = "select count(*) from #req where rq_father_id = ?";

    @Override
    protected String getTableName() {
        return "REQ";
    }

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

    public int countByRqFatherId(String hpqcProjectId, long rqFatherId) {
        Object[] arguments = { rqFatherId };
	// The count is read as an Integer; a father with three child requirements gives 3.
	return hpqcJdbcTemplate.queryForObject(hpqcProjectId, COUNT_BY_RQ_FATHER_ID, arguments, Integer.class);
    }
}
