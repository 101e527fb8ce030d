/*
 * Single-method callback that produces a value and may throw any exception.
 */
package com.peltetia.qtest.migrate.common.model;

public interface Function <T> {

    T execute() throws Exception;
}
