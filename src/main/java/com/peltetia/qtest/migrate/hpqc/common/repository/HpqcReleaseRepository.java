/*
 * Reads the RELEASES table of one project, mapping rows to DataObject through a
 * DataObjectRowMapper that getRowMapper builds fresh on each call. findById returns the row for a
 * release id or null, and findDates returns the overall date span across all releases.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcReleaseRepository extends HpqcJdbcCrudRepository<DataObject> {

    @Override
    protected String getTableName() {
        return "RELEASES";
    }

    @Override
    protected RowMapper<DataObject> getRowMapper() {
        return new DataObjectRowMapper();
    }

    public DataObject findById(String hpqcProjectId, Integer releaseId) {
        String query = "select * from #releases where rel_id=?";
        // The list form of query keeps a missing id from throwing; the checks below turn both a
        // null and an empty result into null.
        List<DataObject> items = hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[]{releaseId}, getRowMapper());
        if(items != null && !items.isEmpty()) {
            return items.iterator().next();
        }

        return null;
    }

    public List<DataObject> findDates(String hpqcProjectId) {
        // Aggregates without group by always give exactly one row, whose columns are aliased back
        // to the plain column names so callers read rel_start_date and rel_end_date; an empty
        // table still yields that row, with null values.
        String query = "select min(rel_start_date) as rel_start_date, max(rel_end_date) as rel_end_date from #releases";
        return hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[0], getRowMapper());
    }
}
