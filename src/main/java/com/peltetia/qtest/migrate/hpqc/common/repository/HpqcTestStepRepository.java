/*
 * Reads design steps from the DESSTEPS table of one project, mapping rows onto HpqcTestStep by
 * bean property names through the inherited rowMapper field; findAllTestId reads DataObject rows
 * instead. Steps can be fetched singly by ds_id, for a test in ds_step_order, or for a pair of
 * link test and test ids. findAllTestId collects every distinct pair of ds_test_id and
 * ds_link_test and hands them to Numbers.flattenChildToFirst, which builds a map keyed by Long.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.Numbers;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTestStep;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcTestStepRepository extends HpqcJdbcCrudRepository<HpqcTestStep> {
    public HpqcTestStep findById(String hpqcProjectId, int testStepId) {
        LOG.info("Find HPQC's test steps by id {}", testStepId);
        // The list form of query plus the emptiness check gives null for an unknown id instead of
        // an exception, and the first row if several match.
        String query = "select * from #dessteps where ds_id = ?";
        Object[] arguments = { testStepId };
        List<HpqcTestStep> testSteps = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
        if(CollectionUtils.isNotEmpty(testSteps)) {
            return testSteps.get(0);
        }

        return null;
    }

	public List<HpqcTestStep> findByTestId(String hpqcProjectId, int testId) {
		LOG.info("Find HPQC's test steps of test {}", testId);
		// Ordering by ds_step_order returns the steps in their sequence within the test.
		String query = "select * from #dessteps where ds_test_id = ? order by ds_step_order";
		Object[] arguments = { testId };
		return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
	}

	public List<HpqcTestStep> findByLinkTestIdTestId(String hpqcProjectId, int linkTestId, int testId) {
		LOG.info("Find HPQC's test steps of link test id: {}, test id: {}", linkTestId, testId);
		// Both placeholders are bound in order: linkTestId to ds_link_test, then testId to
		// ds_test_id.
		String query = "select * from #dessteps where ds_link_test = ? and ds_test_id = ? order by ds_step_order";
		Object[] arguments = { linkTestId, testId };
		return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
	}

	public Map<Long, DataObject> findAllTestId(String hpqcProjectId) {
		LOG.info("Find all test id");
		// Each step is its own row, so distinct keeps one row per pair of test id and link test;
		// the rows are sorted by ds_link_test.
		String query = "select distinct ds_test_id, ds_link_test from #dessteps order by ds_link_test";
		Object[] arguments = {};
		List<DataObject> testIdLinkTestIds = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, new DataObjectRowMapper());
        // The rows and the two column names go to Numbers.flattenChildToFirst, and its map is
        // returned unchanged.
        return Numbers.flattenChildToFirst(testIdLinkTestIds, "ds_test_id", "ds_link_test");
	}

	@Override
	protected String getTableName() {
		return "DESSTEPS";
	}

	@Override
	protected RowMapper<HpqcTestStep> getRowMapper() {
		return new BeanPropertyRowMapper<>(HpqcTestStep.class);
	}
}
