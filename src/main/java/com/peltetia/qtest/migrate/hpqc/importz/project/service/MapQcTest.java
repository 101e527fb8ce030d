/*
 * Holds two insertion-ordered maps from Long ids to DataObject, single tests and calling tests;
 * setters replace the whole map and return this so calls chain.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapQcTest {

    /**
     * LinkedHashMap keeps entries in the order they were put, so iteration follows insertion.
     */
    Map<Long, DataObject> singleTests = new LinkedHashMap<Long, DataObject>();

    Map<Long, DataObject> callingTests = new LinkedHashMap<Long, DataObject>();

    public Map<Long, DataObject> getSingleTests() {
        return singleTests;
    }

    public MapQcTest setSingleTests(Map<Long, DataObject> singleTests) {
        this.singleTests = singleTests;
        return this;
    }

    public Map<Long, DataObject> getCallingTests() {
        return callingTests;
    }

    public MapQcTest setCallingTests(Map<Long, DataObject> callingTests) {
        this.callingTests = callingTests;
        return this;
    }
}
