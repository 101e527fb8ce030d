/*
 * Ties a requirement id to a release id under its own record id. All three are nullable Longs with
 * plain accessors.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

public class HpqcRequirementRelease {
    private Long rqrlId;
    private Long rqrlReqId;
    private Long rqrlReleaseId;

    public Long getRqrlId() {
        return rqrlId;
    }

    public void setRqrlId(Long rqrlId) {
        this.rqrlId = rqrlId;
    }

    public Long getRqrlReqId() {
        return rqrlReqId;
    }

    public void setRqrlReqId(Long rqrlReqId) {
        this.rqrlReqId = rqrlReqId;
    }

    public Long getRqrlReleaseId() {
        return rqrlReleaseId;
    }

    public void setRqrlReleaseId(Long rqrlReleaseId) {
        this.rqrlReleaseId = rqrlReleaseId;
    }

    /**
     * Built by hand with a StringBuilder, so a null id prints as the text null. For example:
     * HpqcRequirementRelease{rqrlId=1, rqrlReqId=10, rqrlReleaseId=null}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HpqcRequirementRelease{");
        sb.append("rqrlId=").append(rqrlId);
        sb.append(", rqrlReqId=").append(rqrlReqId);
        sb.append(", rqrlReleaseId=").append(rqrlReleaseId);
        sb.append('}');
        return sb.toString();
    }
}
