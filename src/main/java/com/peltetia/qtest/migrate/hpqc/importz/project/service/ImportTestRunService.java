/*
 * Migrates HPQC test instances, the rows of the TESTCYCL table, into qTest test runs. The
 * overrides give the ImportObjectService base the query, the count query, the repository and the
 * id extractors. For each row, createObject looks up the qTest test case mapped to the row's
 * tc_test_id and fetches it. getOrCreateTestRun then returns a run already recorded in the mapping
 * repository, or builds a new run under the mapped test suite and records it. That recorded
 * mapping is the shared state that lets a rerun reuse runs instead of creating duplicates.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcTestCyclRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.artifact.provider.TestRunProvider;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestCaseConnector;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestExecutionConnector;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.qas.api.internal.util.Dates;
import org.qas.qtest.api.internal.model.ArtifactLevel;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.design.model.TestCase;
import org.qas.qtest.api.services.execution.model.TestRun;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ImportTestRunService extends ImportObjectService<TestRun> {
    private static final Logger LOG = LogUtil.getLogger();
    
    @Autowired
    private HpqcTestCyclRepository testCycleRepository;

    @Autowired
    private MapHpqcQTestRepository mappingRepository;

    @Autowired
    private QTestTestExecutionConnector testExecutionConnector;

    @Autowired
    private QTestTestCaseConnector qTestTestCaseConnector;

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
    	
        return String.format("Import test run [%s]", dataObject.get("tc_testcycl_id"));
    }

    @Override
    protected String getTaskName() {
    	
        return "Import test runs";
    }

    @Override
    protected String getTableName() {
    	
        return "TESTCYCL";
    }

    @Override
    protected String getQuery() {
    	
        // Ordering by tc_testcycl_id makes row numbering and processing follow instance id order.
        return "select " + appConfig.getRowNumQuery() + ", #testcycl.* from #testcycl order by tc_testcycl_id";
    }

    @Override
    protected String getCountQuery() {
    	
        return "select count(*) from #testcycl";
    }

    @Override
    protected Object[] getArguments() {
    	
        // Neither query has placeholders, so there are no bind arguments.
        return new Object[0];
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
    	
        return testCycleRepository;
    }

    @Override
    protected TestRun createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
            List<QtestField> fields, String comment) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        TestRun testRun = null;
        long projectId = mapping.getProjectId();
        Integer testId = dataObject.asInteger("tc_test_id");

        // get testCaseId
        try {
            // The mapping is keyed by the HPQC TEST id in string form.
            Long testCaseId = mappingRepository.findQTestId(hpqcProjectId, "TEST", testId.toString());

            // qTest: get testCase by id
            TestCase testCase = qTestTestCaseConnector.getTestCase(qTestConfig, projectId, testCaseId);
            testRun = getOrCreateTestRun(qTestConfig, mapping, dataObject, fields, testCase);
        } catch (Exception ex) {
            LOG.error("Got an error during migrate the Test Run, message: {}", ex.getMessage(), ex);
        }

        return testRun;
    }
    
    public TestRun getOrCreateTestRun(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, List<QtestField> fields, TestCase testCase) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        long projectId = mapping.getProjectId();
        Integer cycleId = dataObject.asInteger("tc_cycle_id");

        // A default status is added when there are no field values at all, or when the status
        // field exists but no value carries its id. Example: values with ids 5 and 7 and a status
        // field with id 9 get a default status value appended. Nothing is appended when no status
        // field is known for the project.
        List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);

        boolean needSetDefaultStatus = false;
        Field statusField = QtestFieldStore.getField(ObjectType.TestRun, hpqcProjectId, TestRunProvider.STATUS.getOriginName());
        if (CollectionUtils.isEmpty(fieldValues)) {
            needSetDefaultStatus = true;
        } else if (null != statusField) {
            needSetDefaultStatus = true;
            for (FieldValue fieldValue : fieldValues) {
                if (statusField.getId().equals(fieldValue.getId())) {
                    needSetDefaultStatus = false;
                    break;
                }
            }
        }
        if (needSetDefaultStatus && null != statusField) {
            FieldValue fieldValue = new FieldValue().withId(statusField.getId()).withValue(QtestFieldStore.getDefaultStatus(hpqcProjectId).toString());
            fieldValues.add(fieldValue);
        }

        // row_index becomes the run's order under its parent.
        Integer order = dataObject.asInteger("row_index");

        // get testSuiteID
        Long testSuiteId = mappingRepository.findQTestId(hpqcProjectId, "CYCLE", cycleId.toString());

        // create testRun
        Integer testInstanceId = dataObject.asInteger("tc_testcycl_id");
        // A run already recorded for this instance is returned as is, so the create branch below
        // runs at most once per instance across reruns.
        TestRun testRun = getTestRun(hpqcProjectId, testInstanceId);
        if (testRun == null) {
            // build test run
            testRun = new TestRun().withTestCase(testCase).withName(testCase.getName()).withOrder(order).withFieldValues(fieldValues);

            // The execution date, when present, is sent as the run's created property in the
            // alternate ISO 8601 format from Dates.
            Date createDate = dataObject.asDate("tc_exec_date");
            if (null != createDate) {
                testRun.setProperty("created", Dates.getInstance().formatAlternateIso8601Date(createDate));
            }

            // A test case without a name would give an unnamed run, so the instance id is used,
            // e.g. "TestRun 42".
            if (StringUtils.isEmpty(testRun.getName())) {
                LOG.warn("Test case name was empty for testInstanceId: {}, testCase: {}",
                        testInstanceId, testCase);
                testRun.setName("TestRun " + testInstanceId);
            }

            //set to root (unfiled) if there's no parent
            ArtifactLevel artifactLevel = (testSuiteId == null) ? ArtifactLevel.ROOT : ArtifactLevel.TEST_SUITE;
            // The run is created with the config that resolveQTestConfig returns for the tester
            // name, with the caller's config passed as the base.
            String tcTesterName = dataObject.asString("tc_tester_name");
            QTestConfig tcTesterNameConfig = resolveQTestConfig(tcTesterName, qTestConfig);
            // With no mapped suite, testSuiteId is null and the run goes to ROOT.
            testRun = testExecutionConnector.createTestRun(tcTesterNameConfig, projectId, testRun, testSuiteId, artifactLevel);
            // Both the id mapping and the stored object are saved, because getTestRun needs both
            // to find the run on a later call.
            mappingRepository.save(hpqcProjectId, "TESTCYCL", testInstanceId.intValue(), testRun.getId());
            mappingRepository.saveQtest(hpqcProjectId, "TESTCYCL", testRun.getId(), testRun);
        }
        return testRun;
    }

    /**
     * Returns null when no id is mapped, when the mapped id is not positive, or when the stored
     * object is not a TestRun.
     */
    public TestRun getTestRun(String hpqcProjectId, Integer testInstanceId) throws Exception {
        LOG.debug("Get testRun of hpqcProjectId: {}, testInstanceId {}", hpqcProjectId, testInstanceId);
        Long testRunId = mappingRepository.findQTestId(hpqcProjectId, "TESTCYCL", testInstanceId);
        if (null != testRunId && testRunId > 0) {
            Object obj = mappingRepository.findQTest(hpqcProjectId, "TESTCYCL", testRunId, TestRun.class);
            if (obj instanceof TestRun) {
                TestRun testRun = (TestRun) obj;
                LOG.debug("Get testRun of hpqcProjectId: {}, testInstanceId: {}, testRunId: {}", hpqcProjectId, testInstanceId, null != testRun ? testRun.getId() : null);
                return testRun;
            }
        }
        return null;
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
    	
        // The instance id is the HPQC key that the mapping is saved under.
        return dataObject.asInteger("tc_testcycl_id");
    }

    @Override
    protected long getQtestObjectId(TestRun testRun) {
    	
        // The id that qTest assigned on creation.
        return testRun.getId();
    }
}
