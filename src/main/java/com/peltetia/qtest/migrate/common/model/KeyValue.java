/*
 * Holds one stored record: a JSON text in value, identified by id together with type and project,
 * with plain getters and setters and no checks.
 */
package com.peltetia.qtest.migrate.common.model;

/**
 * One row of qtest_key_value: a JSON value stored under its id, type (class name) and project.
 */
public class KeyValue {

    private String id;

    private String type;

    private String project;

    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The JSON value is left out, so logging a record prints only the fields that identify it.
        return "KeyValue{id='" + id + "', type='" + type + "', project='" + project + "'}";
    }
}
