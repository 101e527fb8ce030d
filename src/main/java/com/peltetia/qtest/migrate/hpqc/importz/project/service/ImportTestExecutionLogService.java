/*
 * Imports HPQC test runs as qTest test logs, working one test instance at a time. onImportObjects
 * builds one task per distinct test instance id and hands them all to executeSync. Each task
 * imports that instance's runs in repository order through createObject, then rebuilds the steps
 * of the last run and passes them to importTestCaseService.createTestSteps. For each run,
 * processTestLog rewrites and approves the mapped qTest test case with steps taken from the run's
 * step rows, and moves the test run to that version. It then submits a log whose step logs match
 * version steps by 1-based position, after which createObject records the RUN and STEP mappings
 * and links defects.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Numbers;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTestStep;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRunRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRunStepRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcTestStepRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestCaseConnector;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestExecutionConnector;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.services.design.model.TestCase;
import org.qas.qtest.api.services.design.model.TestStep;
import org.qas.qtest.api.services.execution.model.ExecutionStatus;
import org.qas.qtest.api.services.execution.model.TestLog;
import org.qas.qtest.api.services.execution.model.TestRun;
import org.qas.qtest.api.services.execution.model.TestStepLog;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportTestExecutionLogService extends ImportObjectService<TestLog> {

	private static final Logger LOG = LogUtil.getLogger();

	@Autowired
	private AppConfig appConfig;
	@Autowired
	private MapHpqcQTestRepository mappingRepository;
	@Autowired
	private HpqcRunRepository runRepository;
	@Autowired
	private HpqcRunStepRepository runStepRepository;
	@Autowired
	private HpqcTestStepRepository hpqcTestStepRepository;
	@Autowired
	private ImportDefectLinkService importDefectLinkService;
	@Autowired
	private TaskExecutorTemplate taskExecutorTemplate;
	@Autowired
	private ImportTestRunService importTestRunService;
	@Autowired
	private ImportTestCaseService importTestCaseService;
	@Autowired
	private QTestTestExecutionConnector testExecutionConnector;
	@Autowired
	private QTestTestCaseConnector testCaseConnector;

	/**
	 * The task label combines the run id with the run name, so a failing run can be found in the
	 * task output.
	 */
	@Override
	protected String getImportObjectTaskName(DataObject dataObject) {
		return String.format("Import test run [%s-%s]",
			dataObject.get("rn_run_id"), dataObject.asString("rn_run_name")
		);
	}

	@Override
	protected String getTableName() {
		return "RUN";
	}

	@Override
	protected String getComment(DataObject dataObject) {
		return dataObject.asString("rn_comments");
	}

	@Override
	protected String getTaskName() {
		return "Import test logs";
	}

	@Override
	protected String getQuery() {
		// Selects every #run row together with the configured row-number expression, ordered by
		// run id; getCountQuery pairs with it for the total.
		return "select " + appConfig.getRowNumQuery() + ", #run.* from #run order by rn_run_id";
	}

	@Override
	protected String getCountQuery() {
		return "select count(*) from #run";
	}

	@Override
	protected Object[] getArguments() {
		// The queries take no bind parameters, so the argument array is empty.
		return new Object[0];
	}

	@Override
	protected HpqcJdbcCrudRepository<DataObject> getRepository() {
		return runRepository;
	}

	@Override protected void onImportObjects(final QTestConfig qTestConfig, final ImportConfig mapping,
	                                         final List<QtestField> fields) throws Exception {

		final String hpqcProjectId = mapping.getHpqcProjectId();

		// This total counts runs and is only logged; the executor is sized by the number of test
		// instances instead.
		long size = runRepository.count(hpqcProjectId, getCountQuery());
		LOG.info("Total test logs is: {}", size);
		final List<Integer> testInstanceIds = runRepository.findAllTestInstances(hpqcProjectId);
		TaskCreator<Integer> taskCreator = new TaskCreator<Integer>() {
			@Override public Task create(final Integer testInstanceId) {
				return new Task() {
					@Override public String name() {
						return "Import test logs from test instance:" + testInstanceId;
					}

					@Override public void execute() throws Exception {
						// Each task reloads only the runs of its own test instance, so tasks share
						// no run rows.
						List<DataObject> testLogs = runRepository.findByTestInstance(hpqcProjectId, testInstanceId);
						LOG.debug("Test instance: {}, test logs:{}", testInstanceId, testLogs.size());
						// lastLog ends up holding whatever the final createObject call returned.
						// createObject returns null when it fails, so a failure on the last run
						// leaves lastLog null even if earlier runs succeeded.
						TestLog lastLog = null;
						for (DataObject dataObject : testLogs) {
							Integer objectId = getHpqcObjectId(dataObject);
							LOG.info("Import test log of test instance:{}, RN_RUN_ID: {}", testInstanceId, objectId);
							String comment = getComment(dataObject);
							lastLog = createObject(qTestConfig, mapping, dataObject, objectId, fields, comment);
						}

						if (null != lastLog) {
							// lastLog is non-null only after at least one loop pass, so the list
							// is non-empty and its last row is the run that produced lastLog.
							DataObject lastRun = testLogs.get(testLogs.size() - 1);
						
							String author = lastRun.asString("rn_tester_name");
							QTestConfig tcAuthorQTestConfig = resolveQTestConfig(author, qTestConfig);
							// Passing false rebuilds the step list without updating and approving
							// the called test cases a second time.
							List<TestStep> stepsOfLastLog = buildTestSteps(tcAuthorQTestConfig, mapping, lastRun, false);
							importTestCaseService.createTestSteps(qTestConfig, mapping, lastLog, lastRun, stepsOfLastLog);
						}
					}
				};
			}
		};
		// The size given to the request is the count of test instances, which matches the list
		// passed to executeSync.
		final ExecuteRequest executeRequest = new ExecuteRequest<>(getTaskName()).setHpqcProjectId(hpqcProjectId)
			.setTaskCreator(taskCreator).setSize(testInstanceIds.size());

		taskExecutorTemplate.executeSync(executeRequest, testInstanceIds);
	}

	@Override
	protected TestLog createObject(
			QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
			List<QtestField> fields, String comment) throws Exception {

		final String hpqcProjectId = mapping.getHpqcProjectId();

		// Maps each step log's 1-based order to the HPQC st_id; processTestLog fills it, and it is
		// read after submission to save the STEP mappings.
		final Map<Integer, Integer> orderStepLogIdMapped = new HashMap<>();

		final TestLog testLog;
		Integer testInstanceId = dataObject.asInteger("rn_testcycl_id");
		Integer runId = dataObject.asInteger("rn_run_id");

		// Any exception in the import is logged and turned into a null return, so one bad run does
		// not stop the remaining runs of its instance.
		try {
			TestRun  testRun = importTestRunService.getTestRun(hpqcProjectId, testInstanceId);
			testLog = processTestLog(qTestConfig, mapping, fields, dataObject, testRun, orderStepLogIdMapped);
			
			// One RUN mapping is saved, then one STEP mapping per matched step row, and all of
			// them point at the same qTest test log id.
			mappingRepository.save(hpqcProjectId, "RUN", runId.intValue(), testLog.getId());
			for(Integer stepId : orderStepLogIdMapped.values()) {
				mappingRepository.save(hpqcProjectId, "STEP", stepId.toString(), testLog.getId());
			}

			// Defect links are attempted only after the log and its mappings exist; a linking
			// failure is logged and the log is still returned.
			try {
				LOG.debug("CreateLink:{}",testLog);
				importDefectLinkService.linkDefect(qTestConfig, mapping, dataObject, testRun.getId(), testLog);
			} catch (Exception ex) {
				LOG.error("Got an error during migrate link defect to test log, message.", ex);
			}
			return testLog;
		} catch(Exception ex) {
			LOG.error("Got an error during migrate the test log, message: {}", ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * The call order matters here. The test case is updated with this run's steps and approved,
	 * and the run is pointed at the approved version. Only then are that version's steps read
	 * back, so the step logs reference step ids that exist in the version being executed.
	 */
	private TestLog processTestLog(QTestConfig config, ImportConfig importConfig, List<QtestField> fields,
	                               DataObject dataObject, TestRun testRun, Map<Integer, Integer> orderStepLogIdMapped)
			throws Exception {
		
		final Integer testId = dataObject.asInteger("rn_test_id");
		
		final String hpqcProjectId = importConfig.getHpqcProjectId();
		final long projectId = importConfig.getProjectId();

		String author = dataObject.asString("rn_tester_name");
		QTestConfig tcAuthorQTestConfig = resolveQTestConfig(author, config);
		
		Long testCaseId = mappingRepository.findQTestId(hpqcProjectId, "TEST", testId.toString());
		List<TestStep> stepsToUpdate = buildTestSteps(tcAuthorQTestConfig, importConfig, dataObject, true);
		TestCase testCase = new TestCase().setId(testCaseId).setTestSteps(stepsToUpdate);
		testCase = testCaseConnector.updateTestCase(tcAuthorQTestConfig, projectId, testCase);
		LOG.debug("TestCase version has been updated {}, {}", testCase.getId(), testCase.getTestCaseVersionId());
		// The version id used below comes from the approve result, not from the update result.
		testCase = testCaseConnector.approveTestCase(tcAuthorQTestConfig, projectId, testCaseId);

		testRun.setTestCaseVersionId(testCase.getTestCaseVersionId());

		List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);
		testRun.withFieldValues(fieldValues);
		try {
			// A failed run update is only logged, and the local testRun keeps the version id set
			// just above.
			TestRun updatedTestRun = testExecutionConnector.updateTestRun(tcAuthorQTestConfig, projectId, testRun);
			if (null != updatedTestRun) {
				testRun = updatedTestRun;
			}
		} catch (Exception e) {
			LOG.warn("Failed to update testRun:{}", testRun, e);
		}
		
		// The version id is copied back from the run, which may be the server's updated copy, so
		// the steps are fetched for the version the run actually uses.
		testCase.setTestCaseVersionId(testRun.getTestCaseVersionId());
		List<TestStep> stepsOfVersion = testCaseConnector.getTestSteps(tcAuthorQTestConfig, projectId, testCase);
		LOG.info("TestCase version {}, {} steps is: {}", testCase.getId(), testCase.getTestCaseVersionId(), stepsOfVersion.size());
		// When the server returns no steps for that version, the steps held by the approved test
		// case are used instead.
		if(stepsOfVersion.size()<= 0) {
			stepsOfVersion = testCase.getTestSteps();
		}
		List<TestStepLog> testStepLogs = buildTestStepLogs(importConfig, dataObject, stepsOfVersion, testCase, orderStepLogIdMapped);

		TestLog testLog = new TestLog().withExecutionStartDate(computeStartDate(dataObject))
			.withExecutionEndDate(computeEndDate(dataObject))
			.withNote(getComment(dataObject));
		String runStatus = dataObject.asString("rn_status");
		// The HPQC run status string is turned into a qTest status id through QtestFieldStore for
		// this project.
		testLog.withStatus(new ExecutionStatus().withId(QtestFieldStore.resolveStatus(hpqcProjectId, runStatus)));
		testLog.withTestStepLogs(testStepLogs);
		testRun.withFieldValues(fieldValues);
		
		// Only the run's id is sent along with the log; the submitted log is the value returned to
		// createObject.
		return testExecutionConnector.submitTestLog(tcAuthorQTestConfig, projectId, testLog, testRun.getId());
	}

	private List<TestStepLog> buildTestStepLogs(ImportConfig importConfig, DataObject dataObject, List<TestStep> stepsOfVersion,
	                                            TestCase testCase, Map<Integer, Integer> orderStepLogIdMapped) throws Exception {
		String hpqcProjectId = importConfig.getHpqcProjectId();

		Integer runId = dataObject.asInteger("rn_run_id");
		// Reads the same step rows that buildTestSteps used, so step log N lines up with version
		// step N.
		List<DataObject> stepLogs = runStepRepository.findTestStepLogOfTestRun(hpqcProjectId, runId);
		LOG.info("Step logs of ST_RUN_ID: {}, count: {}, stepOfVersion: {}", runId, stepLogs, stepsOfVersion.size());
		// With no step rows, the result is empty and orderStepLogIdMapped stays empty, so only the
		// RUN mapping is saved.
		if (stepLogs.size() <= 0) {
			return Collections.emptyList();
		}
		
		// Version steps are renumbered 1..n in list order, overwriting their own order; for
		// example, steps A, B, C get orders 1, 2 and 3.
		Map<Integer, TestStep> stepOfVersionByOrderMap = new HashMap<>();
		int order = 1;
		for (TestStep step : stepsOfVersion) {
			stepOfVersionByOrderMap.put(order, step);
			step.setOrder(order);
			order ++;
		}
		
		List<TestStepLog> testStepLogs = new ArrayList<>();
		
		// Sequential numbering replaces the st_step_order that createStepLog set, so the third
		// step row matches version step 3 (C in the example) whatever its HPQC order was.
		order = 1;
		for (DataObject stepLog : stepLogs) {
			TestStepLog testStepLog = createStepLog(hpqcProjectId, stepLog, stepOfVersionByOrderMap);
			testStepLog.setOrder(order ++);
			// The entry is added before the match is known and removed again on a miss, so the map
			// ends up holding only matched rows.
			orderStepLogIdMapped.put(testStepLog.getOrder(), stepLog.asInteger("st_id"));
			TestStep step = stepOfVersionByOrderMap.get(testStepLog.getOrder());
			LOG.info("Get step by order: {}, found: {}", testStepLog.getOrder(), step != null);
			if(null != step) {
				Long parentTestStepId = step.getParentTestStepId();
				// A step with no parent counts as its own parent, so it is treated as an ordinary
				// step and not a called one.
				if(null == parentTestStepId) {
					parentTestStepId = step.getId();
				}
				// A parent id that differs from the step id marks a step from a called test case;
				// the called test's qTest id is looked up through st_test_id.
				if(!step.getId().equals(parentTestStepId)) {
					Integer calledTestId = Numbers.asInteger(stepLog.get("st_test_id"));
					Long callTestCaseId = mappingRepository.findQTestId(hpqcProjectId, "TEST", calledTestId);
					LOG.info("CalledTestCaseId: {}, parentTestStepId: {}", callTestCaseId, parentTestStepId);
					if(parentTestStepId != null) {
						testStepLog.setCalledTestCaseId(callTestCaseId);
						testStepLog.setParentTestStepId(parentTestStepId);
					}
				}
				
				// This overrides any step id that createStepLog found by HPQC order with the id of
				// the version step at the same position.
				testStepLog.setTestStepId(step.getId());
				testStepLogs.add(testStepLog);
			} else {
				LOG.warn("TestCase version {}, {}, step not found for: {}",
					testCase.getId(), testCase.getTestCaseVersionId(), stepLog 
				);			
				
				orderStepLogIdMapped.remove(testStepLog.getOrder());
			}
		}

		
		return testStepLogs;
	}

	/**
	 * Build test step for update.
	 */
	private List<TestStep> buildTestSteps(QTestConfig config, ImportConfig mapping, DataObject dataObject, boolean createCalledStep) throws Exception {

		// Steps whose st_test_id is null or equal to rn_test_id are kept as they are. For each
		// other test, the first row becomes a single called-test step and all of its rows are
		// grouped. For example, rows T1-s1, T2-a, T2-b, T1-s2 under test T1 give [s1, call(T2),
		// s2], with the group T2→[a, b].
		Integer runId = dataObject.asInteger("rn_run_id");
		Integer testId = dataObject.asInteger("rn_test_id");
		String hpqcProjectId = mapping.getHpqcProjectId();

		List<DataObject> stepLogs = runStepRepository.findTestStepLogOfTestRun(hpqcProjectId,runId);
		List<TestStep> stepsToUpdate = new LinkedList<>();
		Map<Integer, List<DataObject>> addedCallTestIds = new HashMap<>();
		LOG.debug("stepLogs of runId: {}, stepLogs: {}", runId, stepLogs.size());
		int stepOrder = 1;
		for (DataObject stepLog : stepLogs) {
			TestStep testStep = createTestStep(stepLog);
			testStep.setOrder(stepOrder ++);
			Integer stepTestId = stepLog.asInteger("st_test_id",null);
			
			if(null == stepTestId || testId.equals(stepTestId))
			{
				stepsToUpdate.add(testStep);
			} else {
				if(!addedCallTestIds.containsKey(stepTestId)) {
					
					buildCalledStep(hpqcProjectId, testId, stepTestId, testStep);
					
					stepsToUpdate.add(testStep);
				}
				
				List<DataObject> calledStep = addedCallTestIds.get(stepTestId);
				if(null == calledStep) {
					calledStep = new LinkedList<>();
					addedCallTestIds.put(stepTestId, calledStep);
				}
				// The duplicate check relies on DataObject equality, so a row equal to one already
				// grouped is not added twice.
				if(!calledStep.contains(stepLog)) {
					calledStep.add(stepLog);
				}
			}
		}
		
		// Only when createCalledStep is true, each grouped called test that has a qTest mapping
		// gets its steps replaced by the grouped rows, numbered from 1, and is then approved.
		// Called tests without a mapping are skipped.
		if(addedCallTestIds.size() > 0 && createCalledStep) {
			for (Map.Entry<Integer, List<DataObject>> entry : addedCallTestIds.entrySet()) {
				List<TestStep> calledSteps = new LinkedList<>();
				stepOrder = 1;
				for (DataObject stepLog : entry.getValue()) {
					TestStep testStep = createTestStep(stepLog);
					testStep.setOrder(stepOrder ++);
					calledSteps.add(testStep);
				}

				Long calledTestCaseId = mappingRepository.findQTestId(hpqcProjectId, "TEST", entry.getKey().toString());
				LOG.debug("Called test case:{}, {}", calledTestCaseId, calledSteps.size());
				if(null != calledTestCaseId) {
					TestCase testCase = new TestCase().setId(calledTestCaseId).setTestSteps(calledSteps);
					testCase = testCaseConnector.updateTestCase(config, mapping.getProjectId(), testCase);
					LOG.debug("TestCase version has been updated for called test case{}, {}", testCase.getId(), testCase.getTestCaseVersionId());
					testCase = testCaseConnector.approveTestCase(config, mapping.getProjectId(), testCase.getId());
					LOG.debug("TestCase version has been approved for called test case{}, {}", testCase.getId(), testCase.getTestCaseVersionId());
				}
			}
		}
		
		return stepsToUpdate;
	}

	private TestStep buildCalledStep(String hpqcProjectId, Integer testId, Integer stepTestId, TestStep testStep)
			throws Exception {
		// Looks up the parent test's HPQC steps that link to stepTestId. With several matches, the
		// last one's order wins; with none, testStep stays a plain step. The caller relies on the
		// in-place change and ignores the return value.
		List<HpqcTestStep> hpqcTestSteps = hpqcTestStepRepository.findByLinkTestIdTestId(hpqcProjectId, stepTestId, testId);
		Long testCaseId = mappingRepository.findQTestId(hpqcProjectId, "TEST", stepTestId.toString());
		for (HpqcTestStep hpqcTestStep : hpqcTestSteps) {
			Map<String, Object> map = importTestCaseService.buildCalledTestCase(stepTestId.longValue(), testCaseId);
			testStep.setProperty("called_test_case", map);
			testStep.setOrder(hpqcTestStep.getDsStepOrder());
			// A called-test step carries an empty expected result, replacing the text taken from
			// the step row.
			testStep.withExpected("");
		}
		
		return testStep;
	}


	/**
	 * The step id is looked up by the raw st_step_order and may be null; buildTestStepLogs later
	 * replaces both the order and, on a match, the step id.
	 */
	private TestStepLog createStepLog(String hpqcProjectId, DataObject stepLog, Map<Integer, TestStep> stepOfVersion) {
		String status = stepLog.asString("st_status");
		Integer order = stepLog.asInteger("st_step_order");
		ExecutionStatus executionStatus = new ExecutionStatus().withId(
			QtestFieldStore.resolveStatus(hpqcProjectId, status)
		);
		TestStep testStep = stepOfVersion.get(order);

		return new TestStepLog().withTestStepId(testStep == null ? null : testStep.getId())
			.withActualResult(Strings.html2Text(stepLog.asString("st_actual")))
			.withOrder(order)
			.withStatus(executionStatus);
	}

	private TestStep createTestStep(DataObject stepLog) throws Exception {
		// Description and expected result pass through html2Text, so qTest receives plain text
		// rather than the stored HTML.
		String description = Strings.html2Text(stepLog.asString("st_description"));

		TestStep testStep = new TestStep();
		testStep.withDescription(description)
			.withExpected(Strings.html2Text(stepLog.asString("st_expected")))
			.withOrder(stepLog.asInteger("st_step_order"));

		return testStep;
	}

	/**
	 * Puts the hours, minutes and seconds of an "HH:mm:ss" string onto the execution date in the
	 * default time zone; for example, "14:05:09" becomes 14:05:09 on that day. A time string with
	 * fewer than three parts throws, and createObject turns that into a null result.
	 */
	private Date computeStartDate(DataObject dataObject) {
		Date date = dataObject.asDate("rn_execution_date");

		String executionTime = dataObject.asString("rn_execution_time");
		String[] timeFormat = executionTime.split(":");

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeFormat[0]));
		calendar.set(Calendar.MINUTE, Integer.valueOf(timeFormat[1]));
		calendar.set(Calendar.SECOND, Integer.valueOf(timeFormat[2]));


		return calendar.getTime();
	}

	private Date computeEndDate(DataObject dataObject) {
		// Unboxing a null duration throws, which likewise makes the run's import return null.
		int duration = dataObject.asInteger("rn_duration");

		Date startDate = computeStartDate(dataObject);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// The end is the start plus the duration in seconds; for example, 14:05:09 plus 75 gives
		// 14:06:24.
		calendar.add(Calendar.SECOND, duration);

		return calendar.getTime();
	}
	
	@Override
	protected int getHpqcObjectId(DataObject dataObject) {
		// The HPQC run id is the object id used for this import's mappings and logging.
		return dataObject.asInteger("rn_run_id");
	}
	
	@Override
	protected long getQtestObjectId(TestLog testLog) {
		// The qTest side of a run mapping is the id of the submitted test log.
		return testLog.getId();
	}
}
