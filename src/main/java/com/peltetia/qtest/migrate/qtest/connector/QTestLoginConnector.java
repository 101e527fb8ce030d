/*
 * getAuthenticationToken builds a key from the config and returns the cached token for it.
 * Otherwise it calls login, which points the shared authenticate service at the config's server
 * and asks it for a token. Tokens stay cached for the life of this bean.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.HashMap;
import java.util.Map;

import org.qas.qtest.api.services.authenticate.AuthenticateService;
import org.qas.qtest.api.services.authenticate.model.AuthenticateRequest;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Logs in to qTest once per server, user and password, and hands out the token for later requests.
 */
@Service
public class QTestLoginConnector {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Plain HashMap; every access happens inside the synchronized getAuthenticationToken.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Autowired
    private AuthenticateService authenticateService;

    public synchronized String getAuthenticationToken(QTestConfig qTestConfig) throws Exception {
        // The key has the form url#user#password; a null part appears as the text null.
        String key = qTestConfig.getServerUrl() + "#" + qTestConfig.getUsername() + "#" + qTestConfig.getPassword();
        String token = tokens.get(key);
        if (null == token) {
            // A failing login throws before the put, so nothing is cached and the next call tries
            // again.
            token = login(qTestConfig);
            tokens.put(key, token);
        }
        return token;
    }

    private String login(QTestConfig qTestConfig) throws Exception {
        LOG.info("Log in to qTest {} as {}", qTestConfig.getServerUrl(), qTestConfig.getUsername());
        AuthenticateRequest request = new AuthenticateRequest()
                .withUsername(qTestConfig.getUsername())
                .withPassword(qTestConfig.getPassword());
        // The endpoint is set on the shared service right before authenticate, while the caller
        // holds this bean's lock. So two logins through this class cannot mix their endpoints.
        authenticateService.setEndpoint(qTestConfig.getServerUrl());
        return authenticateService.authenticate(request);
    }
}
