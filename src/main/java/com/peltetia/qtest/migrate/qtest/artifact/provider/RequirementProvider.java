/*
 * Holds the HPQC REQ column settings for qTest requirement system fields and lets callers
 * recognise the requirement target release field.
 */
package com.peltetia.qtest.migrate.qtest.artifact.provider;

import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.ObjectType;

/**
 * HPQC REQ columns that stand for qTest requirement system fields.
 */
public final class RequirementProvider {

    public static final FieldSetting NAME = new FieldSetting("rq_req_name", "Name", "Name", true, false, false);
    public static final FieldSetting STATUS = new FieldSetting("rq_req_status", "Status", "Status", false, true, true);
    public static final FieldSetting PRIORITY = new FieldSetting("rq_req_priority", "Priority", "Priority", false, true, true);
    public static final FieldSetting TYPE = new FieldSetting("rq_type_id", "Type", "Type", false, true, true);
    public static final FieldSetting DESCRIPTION = new FieldSetting("rq_req_comment", "Description", "Description", false, false, false);
    /**
     * Has no HPQC column and is left out of getFieldSettings, so ArtifactFactory never maps a
     * column to it. In this code it serves only isTartgetReleaseField.
     */
    public static final FieldSetting TARGET_RELEASE = new FieldSetting(null, "Target Release/Build", "TargetRelease", false, false, false);

    private RequirementProvider() {
    }

    static List<FieldSetting> getFieldSettings() {
        return Arrays.asList(NAME, STATUS, PRIORITY, TYPE, DESCRIPTION);
    }

    /**
     * True for the requirement field that holds the release a requirement is linked to.
     */
    public static boolean isTartgetReleaseField(ObjectType type, Field field) {
        // Both conditions must hold: the type must be Requirement, and the name from
        // FieldSetting.getOriginalName must equal TargetRelease without case. A defect's
        // TargetRelease field therefore gives false.
        return ObjectType.Requirement.equals(type)
                && TARGET_RELEASE.getOriginName().equalsIgnoreCase(FieldSetting.getOriginalName(field));
    }
}
