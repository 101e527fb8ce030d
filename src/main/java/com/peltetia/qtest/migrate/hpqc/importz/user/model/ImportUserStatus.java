/*
 * Names two import states, each holding a message key that ImportUserService resolves through
 * MessageSource; matches compares a key ignoring case.
 */
package com.peltetia.qtest.migrate.hpqc.importz.user.model;

public enum ImportUserStatus {
    NOT_IMPORTED_YET("user.status.not.imported"),
    IMPORTED_SUCCESFULLY("user.status.imported.successfully");

    private String status;

    ImportUserStatus(String type) {
        status = type;
    }

    public String getStatus() {
        return status;
    }

    public boolean matches(String type) {
        return status.equalsIgnoreCase(type);
    }
}
