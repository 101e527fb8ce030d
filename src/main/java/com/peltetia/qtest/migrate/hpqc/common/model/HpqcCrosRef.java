/*
 * Holds one cross-reference record made of an entity name, a key, a numeric ref id, a reference
 * string and a path. It derives a file name from the reference by stripping a prefix built from
 * the entity and the key.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcCrosRef {
    private String crEntity;
    private String cr_key_1;
    /**
     * This is a primitive int, so it reads 0 rather than null until it is set.
     */
    private int crRefId;
    private String crReference;
    private String srpfPath;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("crEntity", crEntity)
                .add("cr_key_1", cr_key_1)
                .add("crRefId", crRefId)
                .add("crReference", crReference)
                .add("srpfPath", srpfPath)
                .toString();
    }

    public String getCrEntity() {
        return crEntity;
    }

    public void setCrEntity(String crEntity) {
        this.crEntity = crEntity;
    }

    public String getCr_key_1() {
        return cr_key_1;
    }

    public void setCr_key_1(String cr_key_1) {
        this.cr_key_1 = cr_key_1;
    }

    public int getCrRefId() {
        return crRefId;
    }

    public void setCrRefId(int crRefId) {
        this.crRefId = crRefId;
    }

    public String getCrReference() {
        return crReference;
    }

    public void setCrReference(String crReference) {
        this.crReference = crReference;
    }

    public String getSrpfPath() {
        return srpfPath;
    }

    public void setSrpfPath(String srpfPath) {
        this.srpfPath = srpfPath;
    }

    /**
     * String.replace removes every occurrence of "crEntity_cr_key_1_" from crReference, not only a
     * leading one. For example, entity TEST, key 42 and reference "TEST_42_report.txt" give
     * "report.txt". A null crReference throws NullPointerException. A null entity or key puts the
     * text "null" into the prefix.
     */
    public String getFileName() {
        String refPostfix = crEntity + "_" + cr_key_1 + "_";
        return crReference.replace(refPostfix, "");
    }
}
