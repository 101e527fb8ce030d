package com.peltetia.qtest.migrate.common.model;

import com.google.common.base.MoreObjects;

/**
 * Base of every object that is stored in the key-value table under its id.
 */
public abstract class HasId {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this).add("id", id);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
