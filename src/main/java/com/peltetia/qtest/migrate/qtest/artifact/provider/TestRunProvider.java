/*
 * Holds the three HPQC RUN column settings for qTest test run system fields and hands them to
 * ArtifactFactory as a list.
 */
package com.peltetia.qtest.migrate.qtest.artifact.provider;

import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;

import java.util.Arrays;
import java.util.List;

/**
 * HPQC RUN columns that stand for qTest test run system fields.
 */
public final class TestRunProvider {

    public static final FieldSetting NAME = new FieldSetting("rn_run_name", "Name", "Name", true, false, false);
    /**
     * Unlike the status settings of defects, requirements and test cases, its last flag is false.
     */
    public static final FieldSetting STATUS = new FieldSetting("rn_status", "Status", "Status", false, true, false);
    public static final FieldSetting ASSIGNED_TO = new FieldSetting("rn_tester_name", "Assigned To", "AssignedTo", false, false, false);

    private TestRunProvider() {
    }

    static List<FieldSetting> getFieldSettings() {
        return Arrays.asList(NAME, STATUS, ASSIGNED_TO);
    }
}
