/*
 * Drives the qTest test execution service to build the execution tree of test cycles, test suites
 * and test runs, to update runs, and to submit and read test logs. It also links defects to logs
 * or steps through the artifact link service. The three create methods share one rule: the
 * ArtifactLevel says where the new node goes, and the parent id is sent only when that level is
 * not ROOT. Each method builds its request, logs it, runs the inherited prepareRequest to set
 * endpoint and credentials from the given QTestConfig, and then makes one service call.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.ArtifactLevel;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.execution.TestExecutionServiceAsync;
import org.qas.qtest.api.services.execution.model.CreateTestCycleRequest;
import org.qas.qtest.api.services.execution.model.CreateTestRunRequest;
import org.qas.qtest.api.services.execution.model.CreateTestSuiteRequest;
import org.qas.qtest.api.services.execution.model.GetLastLogRequest;
import org.qas.qtest.api.services.execution.model.SubmitTestLogRequest;
import org.qas.qtest.api.services.execution.model.TestCycle;
import org.qas.qtest.api.services.execution.model.TestLog;
import org.qas.qtest.api.services.execution.model.TestRun;
import org.qas.qtest.api.services.execution.model.TestSuite;
import org.qas.qtest.api.services.execution.model.UpdateTestRunRequest;
import org.qas.qtest.api.services.link.ArtifactLinkService;
import org.qas.qtest.api.services.link.model.ArtifactLink;
import org.qas.qtest.api.services.link.model.CreateArtifactLinkRequest;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * QTest 测试执行的调用逻辑(接口调用)
 */
@Service
public class QTestTestExecutionConnector extends QtestConnector {
    private static final Logger LOG = LogUtil.getLogger();


    /**
     * Execution service shared by the cycle, suite, run and log methods.
     */
    @Autowired
    private TestExecutionServiceAsync testExecutionService;

    /**
     * Link service used only by linkDefect.
     */
    @Autowired
    private ArtifactLinkService artifactLinkService;

    /**
     * 创建TestCycle节点
     */
    public TestCycle createTestCycle(QTestConfig config, Long projectId, TestCycle testCycle, Long parentId, ArtifactLevel artifactLevel) throws Exception {

        // Builds the cycle request from the project, the cycle and the level; the parent id is
        // added separately below, depending on the level.
        CreateTestCycleRequest testCycleRequest = new CreateTestCycleRequest()
                .withProjectId(projectId)
                .withTestCycle(testCycle)
                .withArtifactLevel(artifactLevel);
        // At ROOT level the parent id is left out, so parentId may be null there. For example,
        // with level ROOT and parentId 42 the request carries no artifact id; with any other level
        // it carries 42.
        if (artifactLevel != ArtifactLevel.ROOT) {
            testCycleRequest.setArtifactId(parentId);
        }
        LOG.info("Create TestCycle: {}", testCycleRequest);
        prepareRequest(config, testExecutionService, testCycleRequest);
        return testExecutionService.createTestCycle(testCycleRequest);
    }

    /**
     * Same placement rule as createTestCycle. parentId is a primitive long here, so a caller must
     * pass a number even at ROOT, where it is ignored.
     */
    public TestSuite createTestSuite(QTestConfig config, long projectId, TestSuite testSuite, long parentId, ArtifactLevel artifactLevel) throws Exception {
        CreateTestSuiteRequest testSuiteRequest = new CreateTestSuiteRequest()
                .withProjectId(projectId)
                .withTestSuite(testSuite)
                .withArtifactLevel(artifactLevel);
        if (artifactLevel != ArtifactLevel.ROOT) {
            testSuiteRequest.withArtifactId(parentId);
        }
        LOG.info("Create TestSuite: {}", testSuiteRequest);
        prepareRequest(config, testExecutionService, testSuiteRequest);
        return testExecutionService.createTestSuite(testSuiteRequest);
    }

    /**
     * 创建TestRun节点
     */
    public TestRun createTestRun(QTestConfig config, long projectId, TestRun testRun, Long parentId, ArtifactLevel artifactLevel) throws Exception {
        // Creates a test run. parentId is a Long and is read only when the level is not ROOT, so
        // null is accepted at ROOT.
        CreateTestRunRequest testRunRequest = new CreateTestRunRequest()
                .withProjectId(projectId)
                .withArtifactLevel(artifactLevel)
                .withTestRun(testRun);
        if (artifactLevel != ArtifactLevel.ROOT) {
            testRunRequest.withArtifactId(parentId);
        }
        LOG.info("Create TestRun: {}", testRunRequest);

        // Every created run carries the same fixed external token, set on the request before
        // prepareRequest adds credentials.
        testRunRequest.withExternalToken("<EXTERNAL_TOKEN>");

        prepareRequest(config, testExecutionService, testRunRequest);
        return testExecutionService.createTestRun(testRunRequest);
    }

    /**
     * Sends the whole run as the update. The run id comes from testRun.getId(), so the run must
     * already exist in qTest.
     */
    public TestRun updateTestRun(QTestConfig config, long projectId, TestRun testRun) throws Exception {
        UpdateTestRunRequest request = new UpdateTestRunRequest()
                .withProjectId(projectId)
                .withTestRunId(testRun.getId())
                .withTestRun(testRun);
        LOG.info("Update TestRun: {}", request);

        prepareRequest(config, testExecutionService, request);
        return testExecutionService.updateTestRun(request);
    }

    /**
     * Submits one test log for the given run and returns the log the service created.
     */
    public TestLog submitTestLog(QTestConfig config, long projectId, TestLog testLog, long testRunId) throws Exception {
        SubmitTestLogRequest testLogRequest = new SubmitTestLogRequest()
                .withProjectId(projectId)
                .withTestRunId(testRunId)
                .withTestLog(testLog);
        LOG.info("Submit TestLog: {}", testLogRequest);

        // The same fixed external token as in createTestRun is attached before the request is
        // prepared.
        testLogRequest.withExternalToken("<EXTERNAL_TOKEN>");
        prepareRequest(config, testExecutionService, testLogRequest);
        TestLog res = testExecutionService.submitTestLog(testLogRequest);
        // The created log is printed as formatted JSON only at debug level.
        LOG.debug("TestLog was created:{}", JsonUtils.toPrettyJson(res));
        return res;
    }

    /**
     * Reads the most recent log of a run and asks for its test steps to be expanded. The run id is
     * passed as given.
     */
    public TestLog getLastRun(QTestConfig config, long projectId, Long testRunId) throws Exception {
        GetLastLogRequest getLastLogRequest = new GetLastLogRequest()
                .withProjectId(projectId)
                .withTestRunId(testRunId)
                .withExpandTestStep(true);
        LOG.info("Get last run: {}", getLastLogRequest);

        prepareRequest(config, testExecutionService, getLastLogRequest);
        TestLog testLog = testExecutionService.getLastLog(getLastLogRequest);
        LOG.debug("Last run is:{}", testLog);
        return testLog;
    }

    /**
     * Links one defect to either a test log or a test step. The defect is the source, sent as a
     * one-element list, and destId is the destination.
     */
    public List<ArtifactLink> linkDefect(QTestConfig qTestConfig, Long projectId, Long destId, Long defectId, boolean linkToTestLog) throws Exception {

        // linkToTestLog picks the destination type, so destId must be a test log id when it is
        // true and a test step id when it is false.
        ObjectType objectType = linkToTestLog ? ObjectType.TestLog : ObjectType.TestStep;
        CreateArtifactLinkRequest request = new CreateArtifactLinkRequest()
                .setProjectId(projectId)
                .setSourceObjectType(ObjectType.Defect)
                .setDestObjectType(objectType)
                .setSourceArtifactIds(Arrays.asList(defectId))
                .setDestArtifactId(destId);

        LOG.info("Link defect: {}", request);
        prepareRequest(qTestConfig, artifactLinkService, request);
        // The service returns the created links, which are logged after the call finishes.
        List<ArtifactLink> res = artifactLinkService.link(request);
        LOG.info("End link defect: {}", res);
        return res;
    }

}
