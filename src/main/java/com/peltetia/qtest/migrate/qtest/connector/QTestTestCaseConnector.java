/*
 * Calls the qTest test design service to create, read, update, comment on and approve test cases
 * and to list their steps. Every public method keeps the same order: build a request from the
 * arguments, log it, run the inherited prepareRequest to set endpoint and credentials from the
 * given QTestConfig, then make one service call. Listing steps needs both a test case id and a
 * version id. The overload that takes a TestCase reads these from it and delegates, and the
 * listing returns an empty list instead of null when there is nothing to return.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.Collections;
import java.util.List;

import org.qas.qtest.api.internal.model.CreateObjectCommentRequest;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.design.TestDesignServiceAsync;
import org.qas.qtest.api.services.design.model.ApproveTestCaseRequest;
import org.qas.qtest.api.services.design.model.CreateTestCaseRequest;
import org.qas.qtest.api.services.design.model.GetTestCaseRequest;
import org.qas.qtest.api.services.design.model.ListTestStepRequest;
import org.qas.qtest.api.services.design.model.TestCase;
import org.qas.qtest.api.services.design.model.TestStep;
import org.qas.qtest.api.services.design.model.UpdateTestCaseRequest;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * QTest 测试用例的调用逻辑(接口调用)
 */
@Service
public class QTestTestCaseConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Shared design service; every method here routes its request through it after prepareRequest.
     */
    @Autowired
    private TestDesignServiceAsync testDesignService;

    /**
     * Creates the test case in the project and returns the object the service sends back, which
     * carries the assigned id. The local variable is replaced by that result; the argument object
     * is not updated.
     */
    public TestCase createTestCase(QTestConfig qTestConfig, long projectId, TestCase testCase) throws Exception {
        // The step count is logged as 0 when the case has no step list, so a null list does not
        // break the log call.
        LOG.info("Create test case: [{}], steps: {}", testCase.getName(), (testCase.getTestSteps() == null ? 0 : testCase.getTestSteps().size()));

        CreateTestCaseRequest request = new CreateTestCaseRequest()
                .withTestCase(testCase)
                .withProjectId(projectId);
        prepareRequest(qTestConfig, testDesignService, request);
        testCase = testDesignService.createTestCase(request);
        LOG.info("Test case has been created: {}", testCase.getId());
        return testCase;
    }


    /**
     * Fetches one test case by project id and test case id and returns it as the service delivers
     * it.
     */
    public TestCase getTestCase(QTestConfig qTestConfig, long projectId, long testCaseId) throws Exception {
        GetTestCaseRequest request = new GetTestCaseRequest()
                .withTestCaseId(testCaseId)
                .withProjectId(projectId);
        LOG.info("Get test case: {}", request);
        prepareRequest(qTestConfig, testDesignService, request);
        TestCase testCase = testDesignService.getTestCase(request);
        LOG.info("Test case: {}", testCase.getId());
        return testCase;
    }

    /**
     * Sends the whole test case as the update. The target id is read from testCase.getId(), so the
     * case must already carry the id assigned at creation.
     */
    public TestCase updateTestCase(QTestConfig qTestConfig, long projectId, TestCase testCase) throws Exception {
        UpdateTestCaseRequest request = new UpdateTestCaseRequest()
                .withTestCaseId(testCase.getId())
                .withProjectId(projectId);
        LOG.info("Update test case: {}", request);

        request.withTestCase(testCase);
        prepareRequest(qTestConfig, testDesignService, request);

        testCase = testDesignService.updateTestCase(request);
        LOG.info("Test case has been updated: {}", testCase.getId());
        return testCase;
    }

    /**
     * Convenience overload that reads the id and version from the test case. A case whose id or
     * version is null gets an empty list without any service call.
     */
    public List<TestStep> getTestSteps(QTestConfig qTestConfig, Long projectId, TestCase testCase) throws Exception {
        Long testCaseId = testCase.getId();
        Long testCaseVersionId = testCase.getTestCaseVersionId();
        return getTestSteps(qTestConfig, projectId, testCaseId, testCaseVersionId);
    }

    public List<TestStep> getTestSteps(QTestConfig qTestConfig, Long projectId, Long testCaseId, Long testCaseVersionId) throws Exception {
        // Steps belong to a specific version, so without both ids there is nothing to query; an
        // empty list is returned and no request is sent.
        if (null == testCaseId || null == testCaseVersionId) {
            return Collections.emptyList();
        }

        // Asks the service to expand called test steps in the listing.
        ListTestStepRequest request = new ListTestStepRequest()
                .withTestCaseId(testCaseId)
                .withTestCaseVersion(testCaseVersionId)
                .withProjectId(projectId)
                .withExpandCalledTestStep(true);
        LOG.info("Get test steps of test case: {}", request);
        prepareRequest(qTestConfig, testDesignService, request);
        List<TestStep> res = testDesignService.listTestStep(request);

        // A null response becomes an empty list, so callers can iterate the result without a null
        // check.
        if (res == null) {
            return Collections.emptyList();
        } else {
            return res;
        }
    }

    /**
     * Adds a comment to a test case through the generic object-comment request, tagged with the
     * TestCase object type.
     */
    public TestCase addComment(QTestConfig qTestConfig, long projectId, long testCaseId, String comment) throws Exception {
        LOG.info("Adding comment to testCaseId: {}, comment: {}", testCaseId, comment);

        CreateObjectCommentRequest request = new CreateObjectCommentRequest()
                .withProjectId(projectId)
                .withObjectType(ObjectType.TestCase)
                .withObjectId(testCaseId)
                .withComment(comment);

        prepareRequest(qTestConfig, testDesignService, request);
        return testDesignService.addComment(request);
    }

    /**
     * Approves the test case identified by project and id and returns the test case the service
     * reports.
     */
    public TestCase approveTestCase(QTestConfig config, long projectId, long testCaseId) throws Exception {
        LOG.info("Approve testcase: {} of project: {}", testCaseId, projectId);
        ApproveTestCaseRequest request = new ApproveTestCaseRequest()
                .withProjectId(projectId)
                .withTestCaseId(testCaseId);
        prepareRequest(config, testDesignService, request);
        return testDesignService.approveTestCase(request);
    }
}
