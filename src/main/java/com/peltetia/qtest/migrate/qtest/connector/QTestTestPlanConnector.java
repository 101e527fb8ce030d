/*
 * Creates releases and builds in a qTest project through the test plan service. Both methods build
 * their request and log it. They then run the inherited prepareRequest, so the shared service gets
 * the config's server URL and the request gets credentials, and make one call. A build needs the
 * id of an existing release, such as one returned by createRelease.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import org.qas.qtest.api.services.plan.TestPlanServiceAsync;
import org.qas.qtest.api.services.plan.model.Build;
import org.qas.qtest.api.services.plan.model.CreateBuildRequest;
import org.qas.qtest.api.services.plan.model.CreateReleaseRequest;
import org.qas.qtest.api.services.plan.model.Release;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QTestTestPlanConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private TestPlanServiceAsync testPlanServiceAsync;

    /**
     * Returns the release the service creates; its id is what createBuild expects as releaseId.
     */
    public Release createRelease(QTestConfig qTestConfig, long projectId, Release release) throws Exception {

        CreateReleaseRequest createReleaseRequest = new CreateReleaseRequest()
                .withRelease(release)
                .withProjectId(projectId);
        LOG.info("Create release: {}",createReleaseRequest);
        prepareRequest(qTestConfig,testPlanServiceAsync,createReleaseRequest);
        return testPlanServiceAsync.createRelease(createReleaseRequest);
    }

    /**
     * Creates a build under the release named by releaseId in the given project and returns the
     * created build.
     */
    public Build createBuild(QTestConfig qTestConfig, Long projectId, Long releaseId, Build build) throws Exception {
        CreateBuildRequest createBuildRequest = new CreateBuildRequest()
                .withProjectId(projectId)
                .withReleaseId(releaseId)
                .withBuild(build);
        LOG.info("Create build:{}", createBuildRequest);
        prepareRequest(qTestConfig, testPlanServiceAsync, createBuildRequest);
        return testPlanServiceAsync.createBuild(createBuildRequest);
    }
}
