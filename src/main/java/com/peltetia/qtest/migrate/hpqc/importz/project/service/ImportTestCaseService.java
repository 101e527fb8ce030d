/*
 * Imports HPQC tests as qTest test cases and records HPQC-to-qTest id mappings for tests and
 * design steps. onImportObjects uses getTestCaseTestCaseCall to split the project's tests into two
 * groups. The single tests run asynchronously first; the tests marked as dependent then run in a
 * synchronous pass. Each row becomes a task that reaches createObject and then createTestCase.
 * Steps are built by loadTestSteps, which also renumbers each HpqcTestStep's dsStepOrder from 1,
 * so that mapIds can later pair HPQC step ids with qTest steps by order. createTestSteps is a
 * separate entry for runs: it compares the current HPQC steps with a run's steps and either reuses
 * the stored test case version or pushes a new one.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTestStep;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRunRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcTestRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcTestStepRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestCaseConnector;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.services.design.model.TestCase;
import org.qas.qtest.api.services.design.model.TestStep;
import org.qas.qtest.api.services.execution.model.TestLog;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ImportTestCaseService extends ImportObjectService<TestCase> {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private AppConfig appConfig;
    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;
    @Autowired
    private HpqcRunRepository hpqcRunRepository;
    @Autowired
    private HpqcTestRepository hpqcTestRepository;
    @Autowired
    private QTestTestCaseConnector qTestTestCaseConnector;
    @Autowired
    private HpqcTestStepRepository hpqcTestStepRepository;
    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    @Override
    protected String getTaskName() {
        return "Import test cases";
    }

    @Override
    protected String getQuery() {
        // Every TEST row is selected with the configured row-number expression as its first
        // column, sorted by ts_name.
        return "select " + appConfig.getRowNumQuery() + ",#test.* from #test order by ts_name";
    }

    @Override
    protected String getCountQuery() {
        return "select count(*) from #test";
    }

    @Override
    protected Object[] getArguments() {
        // The query has no bind parameters, so an empty array is passed.
        return new Object[0];
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return hpqcTestRepository;
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
        // A null row maps to id 0 with a warning instead of failing.
        if (null == dataObject) {
            LOG.warn("Cannot get hpqcId of TEST due to null.");
            return 0;
        }
        return dataObject.asInteger("ts_test_id");
    }

    @Override
    protected void onImportObjects(QTestConfig qTestConfig, ImportConfig mapping, List<QtestField> fields) {
        String hpqcProjectId = mapping.getHpqcProject().getId();

        // Both passes share this creator, so single and calling tests go through the same
        // inherited task path with the same config, mapping and fields.
        TaskCreator<DataObject> taskCreator = new TaskCreator<DataObject>() {
            @Override
            public Task create(DataObject testCase) {
                return createImportObjectTask(qTestConfig, mapping, testCase, fields);
            }
        };

        //Execute async, no dependent test_case
        MapQcTest mapQcTest = getTestCaseTestCaseCall(hpqcProjectId);
        // The size comes from the split map rather than from the count query, so it matches
        // exactly the rows handed to the executor.
        ExecuteRequest request = new ExecuteRequest<>(getTaskName())
                                     .setHpqcProjectId(hpqcProjectId)
                                     .setSize(mapQcTest.getSingleTests().size())
                                     .setTaskCreator(taskCreator);

        // A failure in the first pass is only logged, and the calling pass still runs.
        try {
            taskExecutorTemplate.executeAsync(request, mapQcTest.getSingleTests().values());
        } catch (Exception e) {
            LOG.error("Error while running {}", request.getName(), e);
        }

        //Import dependent test case
        if (mapQcTest.getCallingTests().size() > 0) {
            // Calling tests run in a second, synchronous pass. Their steps can reference another
            // test only through an existing TEST mapping (see loadTestSteps), so they are kept
            // after the single tests.
            ExecuteRequest callingRequest = new ExecuteRequest<>(getTaskName() + " - calling test cases")
                    .setHpqcProjectId(hpqcProjectId)
                    .setSize(mapQcTest.getCallingTests().size())
                    .setTaskCreator(taskCreator);
            try {
                taskExecutorTemplate.executeSync(callingRequest, mapQcTest.getCallingTests().values());
            } catch (Exception e) {
                LOG.error("Error while running {}", callingRequest.getName(), e);
            }
        }
    }


    /**
     * Split the project's tests into single tests and calling tests
     *
     * @param hpqcProjectId hpqc project id
     * @return map test id and Test case
     */
    public MapQcTest getTestCaseTestCaseCall(String hpqcProjectId) {
        // Every test starts as a single test keyed by ts_test_id; if two rows share an id, the
        // last row is kept.
        List<DataObject> tests = hpqcTestRepository.findAll(hpqcProjectId);
        MapQcTest mapQcTest = new MapQcTest();
        //map testId and Test case
        for (DataObject test : tests) {
            mapQcTest.getSingleTests().put(test.asLong("ts_test_id"), test);
        }

        // Each id returned here is reclassified by its value: a non-null value keeps the test
        // single, and a null value makes it a calling test.
        Map<Long, DataObject> orderedTestIds = hpqcTestStepRepository.findAllTestId(hpqcProjectId);
        for (Map.Entry<Long, DataObject> entry : orderedTestIds.entrySet()) {
            // Example: tests 1, 2 and 3 with entries {2: row, 3: null} give single {1, 2} and
            // calling {3}. An id with a null value and an id of 0 or less ends up in neither map.
            Long testId = entry.getKey();
            DataObject testCase = mapQcTest.getSingleTests().get(testId);
            //Always delete
            mapQcTest.getSingleTests().remove(testId);

            // Ids from the step table that have no TEST row are skipped after the removal.
            if (null == testCase) {
                LOG.warn("TEST is null for testId: {}", testId);
                continue;
            }

            //Is single test
            if (entry.getValue() != null) {
                // Re-inserting after the unconditional removal keeps a non-null entry among the
                // single tests.
                mapQcTest.getSingleTests().put(testId, testCase);
                continue;
            }

            //These are dependent test cases
            if (testId > 0) {
                mapQcTest.getCallingTests().put(testId, testCase);
            }
        }

        return mapQcTest;
    }

    @Override
    protected TestCase createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId, List<QtestField> fields, String comment) throws Exception {
        final String hpqcProjectId = mapping.getHpqcProject().getId();
        final long projectId = mapping.getImportSetting().getProject().getId();
        // Steps are loaded for objectId, the HPQC test id supplied by the caller, before the qTest
        // case is built.
        final List<HpqcTestStep> hpqcTestSteps = hpqcTestStepRepository.findByTestId(hpqcProjectId, objectId);
        return createTestCase(qTestConfig, hpqcProjectId, projectId, comment,dataObject, hpqcTestSteps, fields);
    }

    @Override
    protected long getQtestObjectId(TestCase testCase) {
        return testCase.getId();
    }

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        if (null == dataObject) {
            return "Import test case [" + dataObject + "]";
        }
        return "Import test case [" + dataObject.get("ts_name") + "]";
    }

    @Override
    protected String getComment(DataObject dataObject) {
        return dataObject.asString("ts_dev_comments");
    }

    @Override
    protected String getTableName() {
        return "TEST";
    }

    private TestCase createTestCase(QTestConfig qTestConfig, String hpqcProjectId, long qTestProjectId, String comment, DataObject dataObject, List<HpqcTestStep> hpqcTestSteps, List<QtestField> fields) throws Exception {
        // The parent module comes from the ALL_LISTS mapping of ts_subject. When the subject is
        // missing or has no mapping, the mapping stored under key "0" is used.
        final String subject = dataObject.asString("ts_subject", null);
        Long parentId = null;
        if (subject != null) {
            parentId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "ALL_LISTS", subject);
        }
        if (parentId == null) {
            parentId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "ALL_LISTS", "0");
        }

        //Get field value
        final List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);
        final String name = dataObject.asString("ts_name");
        // Order is read from the row's row_index column.
        final Integer order = dataObject.asInteger("row_index");

        TestCase testCase = new TestCase()
                                    .withName(name)
                                    .withParentId(parentId)
                                    .withFieldValues(fieldValues)
                                    .withOrder(order);
        //if the test already has runs, the test case will not create steps
        Integer testId = dataObject.asInteger("ts_test_id");

        // When the test has at least one run, the case is created without steps.
        if (hpqcRunRepository.countRunByTest(hpqcProjectId, testId) <= 0) {
            testCase.setTestSteps(loadTestSteps(hpqcProjectId, hpqcTestSteps));
        }

        // The author is ts_responsible, falling back to tc_tester_name, and it selects the config
        // used to create the case; the comment below is added with the original config.
        String author = dataObject.asString("ts_responsible", dataObject.asString("tc_tester_name"));
        final QTestConfig authorConfig = resolveQTestConfig(author, qTestConfig);
        testCase = qTestTestCaseConnector.createTestCase(authorConfig, qTestProjectId, testCase);

        if (comment != null) {
            // HTML is converted to text first, and a comment that is blank after conversion is not
            // posted.
            comment = Strings.html2TextWithSpace(comment);

            if (StringUtils.hasText(comment)) {
                qTestTestCaseConnector.addComment(qTestConfig, qTestProjectId, testCase.getId(), comment);
            }
        }

        return testCase;
    }

    /**
     * Rebuilds the HPQC steps for rn_test_id and compares them with lastRunSteps; they count as
     * unchanged only when the counts match and each pair passes isStepEquals. Unchanged steps are
     * read from the test log's test case version. Changed steps are sent as an update made with
     * the run tester's config. In both cases mapIds then stores the DESSTEPS ids.
     */
    public void createTestSteps(QTestConfig qTestConfig, ImportConfig importConfig, TestLog testLog, DataObject lastRun, List<TestStep> lastRunSteps) throws Exception {
        String hpqcProjectId = importConfig.getHpqcProjectId();
        long qTestProjectId = importConfig.getProjectId();
        Integer testId = lastRun.asInteger("rn_test_id");

        List<HpqcTestStep> hpqcTestSteps = hpqcTestStepRepository.findByTestId(hpqcProjectId, testId);
        // loadTestSteps also renumbers hpqcTestSteps from 1 to n, and mapIds below relies on that.
        List<TestStep> testSteps = loadTestSteps(hpqcProjectId, hpqcTestSteps);

        // loadTestSteps always returns a list, so this check rejects only a null lastRunSteps.
        if (testSteps == null || lastRunSteps == null) {
            LOG.warn("lastSteps or lastRunSteps is null or empty, reject create steps,lastSteps: {}, lastRunSteps: {}", testSteps, lastRunSteps);
            return;
        }

        // Example: 3 current steps against 2 run steps count as changed without any text being
        // compared.
        boolean haveChangedSteps = testSteps.size() != lastRunSteps.size();
        if (!haveChangedSteps) {
            for (int i = 0; i < testSteps.size(); i++) {
                TestStep testStep = testSteps.get(i);
                TestStep lastRunStep = lastRunSteps.get(i);
                if (!isStepEquals(testStep, lastRunStep)) {
                    haveChangedSteps = true;
                    break;
                }
            }
        }
        // The qTest case id is looked up from the TEST mapping of the HPQC test id.
        Long testCaseId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "TEST", testId.toString());
        if (!haveChangedSteps) {
            LOG.info("Steps have no change since last run.");
            //Load original steps
            testSteps = qTestTestCaseConnector.getTestSteps(qTestConfig, qTestProjectId, testCaseId, testLog.getTestCaseVersionId());
            mapIds(hpqcProjectId, hpqcTestSteps, testSteps);
        } else {
            LOG.debug("Attempts to create latest version of testcase, test steps:{}, lastrun steps:{}", testSteps, lastRunSteps);

            TestCase testCase = new TestCase().withId(testCaseId).withTestSteps(testSteps);
            String runAuthor = lastRun.asString("rn_tester_name");
            final QTestConfig runAuthorConfig = resolveQTestConfig(runAuthor, qTestConfig);
            TestCase updatedTestCase = qTestTestCaseConnector.updateTestCase(runAuthorConfig, qTestProjectId, testCase);
            testSteps = updatedTestCase.getTestSteps();

            // When the update response carries no steps, they are fetched for the updated case so
            // that mapIds has qTest step ids.
            if (CollectionUtils.isEmpty(testSteps)) {
                testSteps = qTestTestCaseConnector.getTestSteps(qTestConfig, qTestProjectId, updatedTestCase);
            }

            mapIds(hpqcProjectId, hpqcTestSteps, testSteps);

            return;
        }
    }

    /**
     * Pairs each HPQC step with the qTest step of the same order and saves a DESSTEPS mapping. It
     * expects dsStepOrder to hold the 1-based positions set by loadTestSteps. qTest steps whose
     * order matches no HPQC step are skipped, and an empty or null step list does nothing.
     */
    public void mapIds(String hpqcProjectId, List<HpqcTestStep> hpqcTestSteps, List<TestStep> testSteps) throws Exception {
        if (CollectionUtils.isEmpty(testSteps)) {
            return;
        }
        Map<Integer, String> idOrderMap = new HashMap<>(hpqcTestSteps.size());
        for (HpqcTestStep hpqcTestStep : hpqcTestSteps) {
            // If two HPQC steps share an order, only the last id is kept.
            idOrderMap.put(hpqcTestStep.getDsStepOrder(), hpqcTestStep.getDsId());
        }
        for (TestStep testStep :  testSteps) {
            String hpqcTestStepId = idOrderMap.get(testStep.getOrder());
            if(hpqcTestStepId!=null){
                mapHpqcQTestRepository.save(hpqcProjectId, "DESSTEPS", hpqcTestStepId, testStep.getId());
            }
        }
    }

    /**
     * Convert the HPQC elements to qTest's element
     *
     * @param hpqcProjectId HPQC project identifier
     * @param hpqcTestSteps HPQC test step
     * @return list test steps of qTest TestCase
     * @throws IOException   IOException
     * @throws ExecutionException inner exception
     */
    private List<TestStep> loadTestSteps(String hpqcProjectId, List<HpqcTestStep> hpqcTestSteps) throws IOException, ExecutionException {
        LOG.info("Convert HPQC test steps to qTest ones");
        final List<TestStep> testSteps = new ArrayList<>();
        // Orders are 1-based positions in list order, regardless of the order HPQC stored.
        int stepOrder = 1;
        for (HpqcTestStep hpqcTestStep : hpqcTestSteps) {
            TestStep testStep = new TestStep()
                    .withDescription(Strings.html2Text(hpqcTestStep.getDsDescription()))
                    .withExpected(Strings.html2Text(hpqcTestStep.getDsExpected()))
                    .withOrder(stepOrder);

            final Long testCaseId;
            if (null != hpqcTestStep.getDsLinkTest()) {
                // A linked test becomes a called_test_case reference only if that test already has
                // a TEST mapping; otherwise the step keeps only its text.
                testCaseId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "TEST", hpqcTestStep.getDsLinkTest());
                //Reference the called qTest test case
                Map<String, Object> map = buildCalledTestCase(hpqcTestStep.getDsLinkTest(), testCaseId);

                if (map.size() > 0) {
                    testStep.setProperty("called_test_case", map);
                }
            }
            // Writing the position back into the HPQC step is what lets mapIds match it with
            // qTest's step order later.
            hpqcTestStep.setDsStepOrder(stepOrder);
            stepOrder++;

            testSteps.add(testStep);
        }

        return testSteps;
    }

    /**
     * Returns {id, approved=true} for a mapped qTest case. When testCaseId is null it returns an
     * empty map, which loadTestSteps treats as no reference.
     */
    public Map<String, Object> buildCalledTestCase(Long testId, Long testCaseId) throws IOException, ExecutionException {
        LOG.debug("Found call test case with hpqc id: {}, qTest test case id: {}", testId, testCaseId);

        if (null != testCaseId) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", testCaseId);
            map.put("approved", true);
            return map;
        }

        return Collections.emptyMap();
    }


    /**
     * Steps match when both description and expected text are equal, or failing that, when both
     * call the same qTest case id. Example: different texts that both call case 42 count as equal,
     * while one calling step and one plain step count as different.
     */
    private boolean isStepEquals(TestStep step1, TestStep step2) {
        if (step1.getDescription().equals(step2.getDescription())
                && step1.getExpected().equals(step2.getExpected())) {
            return true;
        } else if (step1.hasProperty("called_test_case") && step2.hasProperty("called_test_case")) {
            Map<String, Object> callTest1 = DataObject.asMap(step1.getPropertyMap(), "called_test_case");
            Map<String, Object> callTest2 = DataObject.asMap(step2.getPropertyMap(), "called_test_case");

            return Objects.equals(callTest1.get("id"), callTest2.get("id"));
        }
        return false;
    }
}
