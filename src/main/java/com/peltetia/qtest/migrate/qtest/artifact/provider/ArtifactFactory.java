/*
 * Maps HPQC table names to qTest object types and, for each object type, holds the HPQC columns
 * that feed qTest system fields. Both maps are filled once in the static block and are only read
 * afterwards. getFieldSetting(table, field) first turns the table into its type through getType,
 * then scans that type's settings for the column. The label overload scans the same lists by qTest
 * label instead. Requirement, defect and test run settings come from their provider classes; the
 * other lists are built here.
 */
package com.peltetia.qtest.migrate.qtest.artifact.provider;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTables;
import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qas.qtest.api.internal.model.ObjectType;

/**
 * Which HPQC table becomes which qTest object type, and which HPQC system columns stand for qTest
 * system fields. Every other column becomes a custom field.
 */
public final class ArtifactFactory {

    /**
     * Keyed by HPQC table name and read with the upper-cased argument of getType. Two tables,
     * release cycles and cycle folders, both become qTest test cycles.
     */
    private static final Map<String, ObjectType> TYPES = new HashMap<>();

    /**
     * One list per object type. TestCycle has no entry, so no column of the two tables mapped to
     * it is ever reported as a system field.
     */
    private static final Map<ObjectType, List<FieldSetting>> FIELD_SETTINGS = new HashMap<>();

    static {
        TYPES.put(HpqcTables.RELEASES, ObjectType.Release);
        TYPES.put(HpqcTables.BUILDS, ObjectType.Build);
        TYPES.put(HpqcTables.REQ, ObjectType.Requirement);
        TYPES.put(HpqcTables.TEST, ObjectType.TestCase);
        TYPES.put(HpqcTables.BUG, ObjectType.Defect);
        TYPES.put(HpqcTables.RELEASE_CYCLE, ObjectType.TestCycle);
        TYPES.put(HpqcTables.CYCLE_FOLDER, ObjectType.TestCycle);
        TYPES.put(HpqcTables.CYCLE, ObjectType.TestSuite);
        TYPES.put(HpqcTables.RUN, ObjectType.TestRun);

        FIELD_SETTINGS.put(ObjectType.Release, Arrays.asList(
                new FieldSetting("rel_name", "Name", "Name", true, false, false),
                new FieldSetting("rel_description", "Description", "Description", false, false, false),
                new FieldSetting("rel_start_date", "Start Date", "StartDate", false, false, false),
                new FieldSetting("rel_end_date", "End Date", "EndDate", false, false, false)));
        // The HPQC due date of a build feeds qTest's created date.
        FIELD_SETTINGS.put(ObjectType.Build, Arrays.asList(
                new FieldSetting("ms_name", "Name", "Name", true, false, false),
                new FieldSetting("ms_description", "Description", "Description", false, false, false),
                new FieldSetting("ms_due_date", "Created Date", "CreatedDate", false, false, false)));
        FIELD_SETTINGS.put(ObjectType.TestCase, Arrays.asList(
                new FieldSetting("ts_name", "Name", "Name", true, false, false),
                new FieldSetting("ts_description", "Description", "Description", false, false, false),
                new FieldSetting("ts_status", "Status", "Status", false, true, true),
                new FieldSetting("ts_type", "Type", "Type", false, true, true),
                new FieldSetting("ts_responsible", "Assigned To", "AssignedTo", false, false, false)));
        FIELD_SETTINGS.put(ObjectType.TestSuite, Arrays.asList(
                new FieldSetting("cy_cycle", "Name", "Name", true, false, false),
                new FieldSetting("cy_description", "Description", "Description", false, false, false),
                new FieldSetting("cy_open_date", "Planned Start Date", "PlannedStartDate", false, false, false),
                new FieldSetting("cy_close_date", "Planned End Date", "PlannedEndDate", false, false, false),
                new FieldSetting("cy_environment", "Environment", "Environment", false, true, true)));
        // These three reuse their provider's lists, so a change to a provider's getFieldSettings
        // changes what this class reports. RequirementProvider's TARGET_RELEASE is not in its list
        // and so never matches here.
        FIELD_SETTINGS.put(ObjectType.Requirement, RequirementProvider.getFieldSettings());
        FIELD_SETTINGS.put(ObjectType.Defect, DefectProvider.getFieldSettings());
        FIELD_SETTINGS.put(ObjectType.TestRun, TestRunProvider.getFieldSettings());
    }

    private ArtifactFactory() {
    }

    /**
     * Null when the HPQC table becomes no qTest object.
     */
    public static ObjectType getType(String hpqcTable) {
        // Upper-casing makes the lookup ignore the caller's case, but it only finds keys stored in
        // upper case.
        return null == hpqcTable ? null : TYPES.get(hpqcTable.toUpperCase());
    }

    /**
     * The setting of the HPQC column, or null when the column is no qTest system field.
     */
    public static FieldSetting getFieldSetting(String hpqcTable, HpqcField hpqcField) {
        // A null or unmapped table gives a null type, and FIELD_SETTINGS.get(null) is null, so
        // both cases end in the early return below.
        List<FieldSetting> settings = FIELD_SETTINGS.get(getType(hpqcTable));
        if (null == settings || null == hpqcField) {
            return null;
        }
        for (FieldSetting setting : settings) {
            // Names compare without case, so an upper-case column name such as BG_STATUS matches
            // the setting bg_status.
            if (hpqcField.getSfColumnName().equalsIgnoreCase(setting.getHpqcColumn())) {
                return setting;
            }
        }
        return null;
    }

    /**
     * The setting of the qTest system field with this label, or null.
     */
    public static FieldSetting getFieldSetting(ObjectType type, String label) {
        List<FieldSetting> settings = FIELD_SETTINGS.get(type);
        if (null == settings) {
            return null;
        }
        for (FieldSetting setting : settings) {
            // A null label never matches, so it falls through to null. For example, label
            // "assigned to" on Defect returns the ASSIGNED_TO setting.
            if (setting.getLabel().equalsIgnoreCase(label)) {
                return setting;
            }
        }
        return null;
    }
}
