package com.peltetia.qtest.migrate.common.component;

import com.google.common.base.MoreObjects;

/**
 * A generic class to hold 1 object. Objects placed inside this holder can be changed.
 *
 */
public class Holder<T> {

    private T o;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("object", o)
                .toString();
    }

    /**
     * True while a value is held. Calling set(null) makes the holder empty again.
     */
    public boolean notEmpty() {
        return o != null;
    }

    public T get() {
        return o;
    }

    public void set(T o) {
        this.o = o;
    }
}
