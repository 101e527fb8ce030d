/*
 * Queries the RUN table of one project, mapping rows to DataObject. Two methods collect the
 * distinct test instance ids (rn_testcycl_id) that have runs, either over all runs or for one
 * test, as ascending Integer lists. Another returns every run of a test instance, and the last
 * counts the runs of a test. The id lists and the count replace a null query result with an empty
 * list or zero.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.component.DataObjectRowMapper;
import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcRunRepository extends HpqcJdbcCrudRepository<DataObject> {

    @Override
    protected String getTableName() {
        return "RUN";
    }

	@Override
	protected RowMapper<DataObject> getRowMapper() {
		return new DataObjectRowMapper();
	}

	public List<Integer> findAllTestInstances(String hpqcProjectId) {
		LOG.info("Find all test instance id");
		// distinct leaves each test instance once however many runs it has, and order by sorts the
		// ids ascending, an order the LinkedList keeps.
		String query = "select distinct rn_testcycl_id from #run order by rn_testcycl_id";
		Object[] arguments = {};
		List<DataObject> dataObjects = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, new DataObjectRowMapper());
		if(null == dataObjects) {
			return Collections.emptyList();
		}

		List<Integer> testInstanceIds = new LinkedList<>();
		for(DataObject dataObject: dataObjects) {
			// Each row carries only the one selected column, read back under its own name.
			testInstanceIds.add(dataObject.asInteger("rn_testcycl_id"));
		}

		return testInstanceIds;
	}

	public List<Integer> findTestInstancesByTestId(String hpqcProjectId, Integer testId) {
		// Same as findAllTestInstances but limited to runs of testId; a test with no runs gives an
		// empty list.
		String query = "select distinct rn_testcycl_id from #run where rn_test_id = ? order by rn_testcycl_id";
		Object[] arguments = { testId };
		List<DataObject> dataObjects = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, new DataObjectRowMapper());
		if(null == dataObjects) {
			return Collections.emptyList();
		}

		List<Integer> testInstanceIds = new LinkedList<>();
		for(DataObject dataObject: dataObjects) {
			testInstanceIds.add(dataObject.asInteger("rn_testcycl_id"));
		}

		return testInstanceIds;
	}

    public List<DataObject> findByTestInstance(String hpqcProjectId, Integer testInstanceId) {
        LOG.info("Find by test instance id");
        // The row-number expression from appConfig comes first in the select list, ahead of all
        // columns of #run.
        String query = "select " + appConfig.getRowNumQuery() + ", #run.* from #run where rn_testcycl_id = ? order by rn_testcycl_id";
        Object [] arguments = { testInstanceId };
        return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, new DataObjectRowMapper());
    }

	public long countRunByTest(String hpqcProjectId, Integer testId) {
		LOG.info("Find by test instance id");
		String query = "select count(*) from #run where rn_test_id = ?";
		Object [] arguments = { testId };
		Long res = hpqcJdbcTemplate.queryForObject(hpqcProjectId, query, arguments, Long.class);
		// A null count becomes 0; otherwise the Long is unboxed into the long result.
		return res != null ? res : 0;
	}
}
