/*
 * Base class for the qTest connectors: prepareRequest points a qTest service at the configured
 * server URL and attaches credentials to the request. The credentials come from a login token
 * obtained for the config and are cached per token in a map, so repeated calls with the same token
 * reuse one credentials object. Subclasses call prepareRequest before every service call.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.HashMap;
import java.util.Map;

import org.qas.api.ApiServiceRequest;
import org.qas.qtest.api.auth.BasicQTestCredentials;
import org.qas.qtest.api.auth.QTestCredentials;
import org.qas.qtest.api.internal.QTestService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * QTest 调用
 */
@Service
public class QtestConnector {
    // 存储Credential
    private Map<String, QTestCredentials> CREDENTIALS = new HashMap<>();

    /**
     * Supplies the authentication token for a config. It is asked on every setCredentials call;
     * the cache only saves rebuilding the credentials object.
     */
    @Autowired
    private QTestLoginConnector qTestLoginConnector;

    public void setCredentials(ApiServiceRequest apiServiceRequest, QTestConfig qTestConfig) throws Exception {

        String authToken = qTestLoginConnector.getAuthenticationToken(qTestConfig);
        // The token string is the cache key, so a different token adds a new entry and earlier
        // entries stay in the map.
        QTestCredentials credentials = CREDENTIALS.get(authToken);
        if (null == CREDENTIALS.get(authToken)) {
            credentials = new BasicQTestCredentials(authToken);
            CREDENTIALS.put(authToken, credentials);
        }
        apiServiceRequest.setCredentials(credentials);
    }

    protected void prepareRequest(QTestConfig qTestConfig, QTestService qTestService, ApiServiceRequest
            apiServiceRequest) throws Exception {
        // The endpoint is set on the service itself, so it is reset before every call; each
        // request then goes to the server of its own config even though the services are shared
        // beans.
        qTestService.setEndpoint(qTestConfig.getServerUrl());
        setCredentials(apiServiceRequest, qTestConfig);
    }
}
