/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.peltetia.qtest.migrate.common.exceptions;

public class ValueNotFoundException extends RuntimeException {

    public ValueNotFoundException(String msg) {
        super(msg);
    }
}
