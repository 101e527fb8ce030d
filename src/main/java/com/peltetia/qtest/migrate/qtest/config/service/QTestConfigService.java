/*
 * Builds a qTest config from the qtest.url, qtest.username and qtest.password properties, each of
 * which defaults to an empty string when unset.
 */
package com.peltetia.qtest.migrate.qtest.config.service;

import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class QTestConfigService {

    @Value("${qtest.url:}")
    private String url;

    @Value("${qtest.username:}")
    private String username;

    @Value("${qtest.password:}")
    private String password;

    /**
     * The configured qTest instance, or null while qtest.url is not set.
     */
    public QTestConfig getQTestConfig() {
        // Blank includes the empty default, so a missing URL gives null. An empty username or
        // password still yields a config.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return new QTestConfig().setServerUrl(url).setUsername(username).setPassword(password);
    }
}
