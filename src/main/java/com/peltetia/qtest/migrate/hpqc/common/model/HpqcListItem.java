/*
 * Mutable holder for one list entry: an id, a parent id, a name, a path and a view order. All of
 * these are boxed or reference types and so may be null.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcListItem {
    private Long lsId;
    private Long lsFatherId;
    private String lsName;
    private String lsPath;
    private Integer lsViewOrder;

    public Long getLsId() {
        return lsId;
    }

    public void setLsId(Long lsId) {
        this.lsId = lsId;
    }

    public Long getLsFatherId() {
        return lsFatherId;
    }

    public void setLsFatherId(Long lsFatherId) {
        this.lsFatherId = lsFatherId;
    }

    public String getLsName() {
        return lsName;
    }

    public void setLsName(String lsName) {
        this.lsName = lsName;
    }

    public String getLsPath() {
        return lsPath;
    }

    public void setLsPath(String lsPath) {
        this.lsPath = lsPath;
    }

    public Integer getLsViewOrder() {
        return lsViewOrder;
    }

    public void setLsViewOrder(Integer lsViewOrder) {
        this.lsViewOrder = lsViewOrder;
    }

    /**
     * Leaves out lsFatherId and labels the view order "lsOrderView". A null order prints as -1, so
     * HpqcListItem{lsId=3, lsName=High, lsPath=null, lsOrderView=-1} means no order was set. A
     * stored -1 prints the same way.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("lsId", lsId)
                .add("lsName", lsName)
                .add("lsPath", lsPath)
                .add("lsOrderView", lsViewOrder == null ? -1 : lsViewOrder)
                .toString();
    }
}
