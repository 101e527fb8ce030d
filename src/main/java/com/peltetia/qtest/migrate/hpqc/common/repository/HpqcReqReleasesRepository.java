/*
 * Looks up, for a requirement, the release id recorded in the REQ_RELEASES link table, mapping
 * rows onto HpqcRequirementRelease by bean properties.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcRequirementRelease;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcReqReleasesRepository extends HpqcJdbcCrudRepository<HpqcRequirementRelease> {

    @Override
    protected String getTableName() {
        return "REQ_RELEASES";
    }

    @Override
    protected RowMapper<HpqcRequirementRelease> getRowMapper() {
        return new BeanPropertyRowMapper<>(HpqcRequirementRelease.class);
    }

    public Long findReleaseId(String projectId, Long requirementId) {
            // The text starts at the column list, without the select keyword, and goes to
            // selectTop with a count of 1; ordering by rqrl_id desc means the link row with the
            // largest rqrl_id supplies the result.
            String query = "rqrl_id, rqrl_req_id, rqrl_release_id from #req_releases where rqrl_req_id=? order by rqrl_id desc";
            List<HpqcRequirementRelease> items = hpqcJdbcTemplate.selectTop(projectId, 1, query, new Object[]{requirementId}, rowMapper);
            // When the requirement has no link row, the result is null rather than an exception.
            return items != null && !items.isEmpty() ? items.get(0).getRqrlReleaseId(): null;
    }
}
