/*
 * Plain holder for the qTest server URL and login. Its setters return the object, so a config can
 * be built in one chain.
 */
package com.peltetia.qtest.migrate.qtest.config.model;

/**
 * The qTest instance to write to and the account that logs in to it.
 */
public class QTestConfig {

    /**
     * Base URL that QTestLoginConnector sets as the authenticate endpoint and uses as part of its
     * token key.
     */
    private String serverUrl;

    private String username;

    private String password;

    public String getServerUrl() {
        return serverUrl;
    }

    public QTestConfig setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public QTestConfig setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public QTestConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the URL and the user name; the password is left out of the text.
        return "QTestConfig{serverUrl='" + serverUrl + "', username='" + username + "'}";
    }
}
