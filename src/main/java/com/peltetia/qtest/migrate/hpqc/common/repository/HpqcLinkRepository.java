/*
 * Reads the LINK table as DataObject rows and adds a lookup of the links attached to one entity by
 * type and id.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcLinkRepository extends HpqcJdbcCrudRepository<DataObject> {

	public List<DataObject> findByTestId(String hpqcProjectId, String lnEntityType, Integer lnEntityId) {
		LOG.info("Find LINK of type {}, id {}", lnEntityType, lnEntityId);
		// The table is written as "#link" here; the "LINK" returned by getTableName feeds only the
		// inherited find-all query and logging.
		String query = "select * from #link where ln_entity_type = ? and ln_entity_id = ?";
		Object[] arguments = new Object[] { lnEntityType, lnEntityId };
		return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
	}

	@Override
	protected String getTableName() {
		return "LINK";
	}

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

}
