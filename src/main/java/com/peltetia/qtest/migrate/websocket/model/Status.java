/*
 * Kinds of task events sent to websocket clients with a percent.
 */
package com.peltetia.qtest.migrate.websocket.model;

public enum Status {
    START,
    FINISH,
    FAIL,
    SKIP,
    REDIRECT,
    PROJECT;
}
