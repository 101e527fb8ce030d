/*
 * Plain holder for an environment's id and name, with a Guava-built toString of both fields.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

/**
 * A row of the environments table.
 */
public class HpqcEnvironmentType {
    private String envId;
    private String envName;

    @Override
    public String toString() {
        // Prints as HpqcEnvironmentType{envId=..., envName=...}, and a null field shows as null.
        return MoreObjects.toStringHelper(this)
                .add("envId", envId)
                .add("envName", envName)
                .toString();
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }
}
