/*
 * Mutable holder for one list-item record: an item id, the id of its parent item, a description,
 * an absolute path, a view order and a memo, each with a plain getter and setter. Every field is a
 * boxed or reference type, so any of them may be null until set. toString prints all six fields by
 * name through Guava's MoreObjects helper.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

import com.google.common.base.MoreObjects;

public class HpqcAllListItem {
    private Long alItemId;
    /**
     * The parent item id is a boxed Long, so it stays null until set, and unboxing it to long in
     * that state throws NullPointerException.
     */
    private Long alFatherId;
    private String alDescription;
    private String alAbsolutePath;
    /**
     * The view order is boxed like the ids and is null when no order has been set.
     */
    private Integer alViewOrder;
    private String alMemo;

    public Long getAlItemId() {
        return alItemId;
    }

    public void setAlItemId(Long alItemId) {
        this.alItemId = alItemId;
    }

    public Long getAlFatherId() {
        return alFatherId;
    }

    public void setAlFatherId(Long alFatherId) {
        this.alFatherId = alFatherId;
    }

    public String getAlDescription() {
        return alDescription;
    }

    public void setAlDescription(String alDescription) {
        this.alDescription = alDescription;
    }

    public String getAlAbsolutePath() {
        return alAbsolutePath;
    }

    public void setAlAbsolutePath(String alAbsolutePath) {
        this.alAbsolutePath = alAbsolutePath;
    }

    public Integer getAlViewOrder() {
        return alViewOrder;
    }

    public void setAlViewOrder(Integer alViewOrder) {
        this.alViewOrder = alViewOrder;
    }

    public String getAlMemo() {
        return alMemo;
    }

    public void setAlMemo(String alMemo) {
        this.alMemo = alMemo;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("alItemId", alItemId)
                .add("alFatherId", alFatherId)
                .add("alDescription", alDescription)
                .add("alAbsolutePath", alAbsolutePath)
                .add("alViewOrder", alViewOrder)
                .add("alMemo", alMemo)
                .toString();
    }
}
