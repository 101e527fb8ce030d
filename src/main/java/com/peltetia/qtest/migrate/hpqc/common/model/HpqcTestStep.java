/*
 * Mutable record for one test step: an id, a name, a description, an expected result, an order,
 * the owning test id and a linked test id. The setters for the two Long ids return this so they
 * can be chained, while the other setters return void. toString lists all seven fields through
 * MoreObjects.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcTestStep {
    /**
     * The step id is held as a String, while both test ids are Longs.
     */
    private String dsId;
    private String dsStepName;
    private String dsDescription;
    private String dsExpected;
    /**
     * The step order is boxed, so it is null when no order has been set.
     */
    private Integer dsStepOrder;
    private Long dsTestId;

    /**
     * The linked test id is nullable, like dsTestId.
     */
    private Long dsLinkTest;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dsId", dsId)
                .add("dsStepName", dsStepName)
                .add("dsDescription", dsDescription)
                .add("dsExpected", dsExpected)
                .add("dsStepOrder", dsStepOrder)
                .add("dsTestId", dsTestId)
                .add("dsLinkTest", dsLinkTest)
                .toString();
    }

    public String getDsId() {
        return dsId;
    }

    public void setDsId(String dsId) {
        this.dsId = dsId;
    }

    public String getDsStepName() {
        return dsStepName;
    }

    public void setDsStepName(String dsStepName) {
        this.dsStepName = dsStepName;
    }

    public String getDsDescription() {
        return dsDescription;
    }

    public void setDsDescription(String dsDescription) {
        this.dsDescription = dsDescription;
    }

    public String getDsExpected() {
        return dsExpected;
    }

    public void setDsExpected(String dsExpected) {
        this.dsExpected = dsExpected;
    }

    public Integer getDsStepOrder() {
        return dsStepOrder;
    }

    public void setDsStepOrder(Integer dsStepOrder) {
        this.dsStepOrder = dsStepOrder;
    }

    public Long getDsTestId() {
        return dsTestId;
    }

    /**
     * Returns this, which allows new HpqcTestStep().setDsTestId(5L).setDsLinkTest(9L). A chain can
     * only continue through these two setters, because the void setters end it.
     */
    public HpqcTestStep setDsTestId(Long dsTestId) {
        this.dsTestId = dsTestId;
        return this;
    }

    public Long getDsLinkTest() {
        return dsLinkTest;
    }

    public HpqcTestStep setDsLinkTest(Long dsLinkTest) {
        this.dsLinkTest = dsLinkTest;
        return this;
    }
}
