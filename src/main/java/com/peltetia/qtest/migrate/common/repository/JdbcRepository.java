/*
 * Base class giving repositories field-injected JdbcTemplate and AppConfig, usable once Spring has
 * finished injection.
 */
package com.peltetia.qtest.migrate.common.repository;

import com.peltetia.qtest.migrate.common.config.AppConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class JdbcRepository {

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected AppConfig appConfig;

}
