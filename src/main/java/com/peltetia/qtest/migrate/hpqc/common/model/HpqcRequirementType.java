/*
 * Holds a requirement type as a string id and a name, with accessors and a MoreObjects-based
 * toString.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcRequirementType {
    /**
     * The type id is kept as a String, not a number, so no numeric parsing happens here.
     */
    private String tprTypeId;
    private String tprName;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("tprTypeId", tprTypeId)
                .add("tprName", tprName)
                .toString();
    }

    public String getTprName() {
        return tprName;
    }

    public void setTprName(String tprName) {
        this.tprName = tprName;
    }

    public String getTprTypeId() {
        return tprTypeId;
    }

    public void setTprTypeId(String tprTypeId) {
        this.tprTypeId = tprTypeId;
    }
}
