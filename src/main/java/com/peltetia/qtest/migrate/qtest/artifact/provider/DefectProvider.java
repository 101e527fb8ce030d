/*
 * Holds the fixed HPQC BUG column settings for qTest defect system fields as public constants that
 * other code can compare against, and packages them as a list for ArtifactFactory. isModuleField
 * recognises the module field on a qTest field by its label or its origin name.
 */
package com.peltetia.qtest.migrate.qtest.artifact.provider;

import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.Field;

/**
 * HPQC BUG columns that stand for qTest defect system fields.
 */
public final class DefectProvider {

    public static final FieldSetting SUMMARY = new FieldSetting("bg_summary", "Summary", "Summary", true, false, false);
    public static final FieldSetting DESCRIPTION = new FieldSetting("bg_description", "Description", "Description", false, false, false);
    public static final FieldSetting STATUS = new FieldSetting("bg_status", "Status", "Status", false, true, true);
    public static final FieldSetting SEVERITY = new FieldSetting("bg_severity", "Severity", "Severity", false, true, true);
    public static final FieldSetting PRIORITY = new FieldSetting("bg_priority", "Priority", "Priority", false, true, true);
    public static final FieldSetting ASSIGNED_TO = new FieldSetting("bg_responsible", "Assigned To", "AssignedTo", false, false, false);
    public static final FieldSetting AFFECTED_RELEASE = new FieldSetting("bg_detected_in_rel", "Affected Release/Build", "AffectedRelease", false, false, false);
    public static final FieldSetting TARGET_RELEASE = new FieldSetting("bg_target_rel", "Target Release/Build", "TargetRelease", false, false, false);
    public static final FieldSetting MODULE = new FieldSetting("bg_subject", "Module", "Module", false, false, false);

    private DefectProvider() {
    }

    /**
     * Package-private: ArtifactFactory reads it once when it loads. A new list is built on each
     * call, but it holds the same constant settings.
     */
    static List<FieldSetting> getFieldSettings() {
        return Arrays.asList(SUMMARY, DESCRIPTION, STATUS, SEVERITY, PRIORITY, ASSIGNED_TO, AFFECTED_RELEASE,
                TARGET_RELEASE, MODULE);
    }

    /**
     * True for the defect field that holds the module (the HPQC subject folder).
     */
    public static boolean isModuleField(Field field) {
        // Either check is enough, each compared without case against "Module". A field whose label
        // differs but whose origin name is Module still matches.
        return MODULE.getLabel().equalsIgnoreCase(field.getLabel())
                || MODULE.getOriginName().equalsIgnoreCase(field.getOriginName());
    }
}
