/*
 * Extends HasId with a numeric qtestId and a free-form data string. setData returns this for
 * chaining.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.peltetia.qtest.migrate.common.model.HasId;

public class MapHpqcQTest extends HasId {
    private long qtestId;

    private String data;

    /**
     * Builds on the toStringHelper inherited from HasId and adds qtestId, but leaves data out of
     * the output.
     */
    @Override
    public String toString() {
        return toStringHelper()
                .add("qtestId", qtestId)
                .toString();
    }

    public long getQtestId() {
        return qtestId;
    }

    public void setQtestId(long qtestId) {
        this.qtestId = qtestId;
    }

    public String getData() {
        return data;
    }

    public MapHpqcQTest setData(String data) {
        this.data = data;
        return this;
    }
}
