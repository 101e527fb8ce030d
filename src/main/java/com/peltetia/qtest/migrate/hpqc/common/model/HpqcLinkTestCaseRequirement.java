/*
 * Pairs a requirement id with an entity id as one link record, with plain accessors and a
 * MoreObjects-based toString.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcLinkTestCaseRequirement {
    /**
     * Both ids are primitive longs, so an unset one reads 0 and is never null.
     */
    private long rcReqId;
    private long rcEntityId;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rcReqId", rcReqId)
                .add("rcEntityId", rcEntityId)
                .toString();
    }

    public long getRcReqId() {
        return rcReqId;
    }

    public void setRcReqId(long rcReqId) {
        this.rcReqId = rcReqId;
    }

    public long getRcEntityId() {
        return rcEntityId;
    }

    public void setRcEntityId(long rcEntityId) {
        this.rcEntityId = rcEntityId;
    }
}
