/*
 * Builds the qTest API client beans from one shared client configuration and one shared
 * credentials object. Retry count and timeouts come from properties, and the configuration is
 * assembled in a PostConstruct method so those injected values are present when it is built. The
 * async clients also receive the application's ThreadPoolExecutor bean. Every client bean here is
 * closed through its shutdown method when the Spring context closes.
 */
package com.peltetia.qtest.migrate.common.config;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.qas.api.ClientConfiguration;
import org.qas.api.http.Protocol;
import org.qas.qtest.api.auth.BasicQTestCredentials;
import org.qas.qtest.api.services.attachment.AttachmentServiceAsync;
import org.qas.qtest.api.services.attachment.AttachmentServiceAsyncClient;
import org.qas.qtest.api.services.authenticate.AuthenticateService;
import org.qas.qtest.api.services.authenticate.AuthenticateServiceClient;
import org.qas.qtest.api.services.defect.DefectServiceAsync;
import org.qas.qtest.api.services.defect.DefectServiceAsyncClient;
import org.qas.qtest.api.services.design.TestDesignServiceAsync;
import org.qas.qtest.api.services.design.TestDesignServiceAsyncClient;
import org.qas.qtest.api.services.execution.TestExecutionServiceAsync;
import org.qas.qtest.api.services.execution.TestExecutionServiceAsyncClient;
import org.qas.qtest.api.services.link.ArtifactLinkService;
import org.qas.qtest.api.services.link.ArtifactLinkServiceClient;
import org.qas.qtest.api.services.plan.TestPlanServiceAsync;
import org.qas.qtest.api.services.plan.TestPlanServiceAsyncClient;
import org.qas.qtest.api.services.project.ProjectServiceAsync;
import org.qas.qtest.api.services.project.ProjectServiceAsyncClient;
import org.qas.qtest.api.services.requirement.RequirementServiceAsync;
import org.qas.qtest.api.services.requirement.RequirementServiceAsyncClient;
import org.qas.qtest.api.services.user.UserProfileService;
import org.qas.qtest.api.services.user.UserProfileServiceClient;
import org.qas.qtest.api.services.user.UserServiceAsync;
import org.qas.qtest.api.services.user.UserServiceAsyncClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QTestApiConfig {

    /**
     * Defaults to 10 and is passed to withMaxErrorRetry.
     */
    @Value("${qtest.max-retry-on-error:10}")
    private int maxErrorRetry;

    /**
     * Multiplied by 1_000 before use, so the default 600 reaches the client as 600_000; the
     * product is an int, so values above 2_147_483 wrap around.
     */
    @Value("${qtest.connection-timeout:600}")
    private int connectionTimeout;

    @Value("${qtest.socket-timeout:300}")
    private int socketTimeout;

    /**
     * The single credentials instance passed to every client built with credentials here.
     */
    private final BasicQTestCredentials DEFAULT_QTEST_CREDENTIALS
            = new BasicQTestCredentials("");

    /**
     * Null until initClientConfiguration runs. The bean methods read it afterwards, because Spring
     * finishes initializing this configuration object before it invokes the object's factory
     * methods.
     */
    private ClientConfiguration DEFAULT_CLIENT_CONFIGURATION;

    // built after the @Value fields are injected
    @PostConstruct
    void initClientConfiguration() {
        // Protocol, endpoint property, retry count and both timeouts are fixed here, so every
        // client built from this object uses the same connection settings.
        DEFAULT_CLIENT_CONFIGURATION = new ClientConfiguration()
                .withMaxErrorRetry(maxErrorRetry).withProtocol(Protocol.HTTPS)
                .withProperty("service.endpoint", "api-host.example")
                .withConnectionTimeout(connectionTimeout * 1_000)
                .withSocketTimeout(socketTimeout * 1_000);
    }

    /**
     * The authentication client gets only the configuration, with no credentials and no executor;
     * shutdown is called on it when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public AuthenticateService authenticateService() {
        return new AuthenticateServiceClient(DEFAULT_CLIENT_CONFIGURATION);
    }

    /**
     * @param threadPoolExecutor - injected {@link java.util.concurrent.ThreadPoolExecutor}
     * @return {@link UserServiceAsync} service
     */
    @Bean(destroyMethod = "shutdown")
    @Autowired
    public UserServiceAsync userServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new UserServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION, threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public ProjectServiceAsync projectServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        // Uses the same credentials, configuration and pool as the other async clients, so they
        // all share the one set of pool threads.
        return new ProjectServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION, threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public TestDesignServiceAsync testDesignServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new TestDesignServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION, threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public RequirementServiceAsync requirementServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new RequirementServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION,
                threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public AttachmentServiceAsync attachmentServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new AttachmentServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION,
                threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public DefectServiceAsync defectServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new DefectServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION,
                threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public TestPlanServiceAsync testPlanServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        return new TestPlanServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION,
                threadPoolExecutor);
    }

    /**
     * The bean takes the method's name, testExecutionService, which lookups by name must use;
     * unlike the other async bean names, it has no Async suffix.
     */
    @Bean(destroyMethod = "shutdown")
    @Autowired
    public TestExecutionServiceAsync testExecutionService(ThreadPoolExecutor threadPoolExecutor) {
        return new TestExecutionServiceAsyncClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION,
                threadPoolExecutor);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public ArtifactLinkService artifactLinkServiceAsync(ThreadPoolExecutor threadPoolExecutor) {
        // Built from the credentials and configuration only; no executor is passed to this client.
        return new ArtifactLinkServiceClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION);
    }

    @Bean(destroyMethod = "shutdown")
    @Autowired
    public UserProfileService userProfileService(ThreadPoolExecutor threadPoolExecutor) {
        // Like the artifact link client, built without the executor, from credentials and
        // configuration only.
        return new UserProfileServiceClient(DEFAULT_QTEST_CREDENTIALS, DEFAULT_CLIENT_CONFIGURATION);
    }



}
