/*
 * Keeps a process-wide cache of qTest Field definitions, grouped by object type and keyed by HPQC
 * project id plus lower-cased field name. add fills it, getField and getAllowedValues read it, and
 * resolveStatus uses the TestRun status field's allowed values to turn a label into its numeric
 * value. Lookups for a project return nothing until its fields are added; clear empties
 * everything.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.qtest.artifact.provider.TestRunProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.ObjectType;

public class QtestFieldStore {

    /**
     * Static, so every caller shares one cache until clear is called.
     */
    private static final Map<ObjectType, Map<String, Field>> ALLOWED_VALUE_MAP = new ConcurrentHashMap<>();


    public static void clear() {

        ALLOWED_VALUE_MAP.clear();
    }

    /**
     * Callers lower-case only the field name, so the project id keeps its case: "12" and "status"
     * give "12_status".
     */
    private static String getKey(String hpqcProjectId, String fieldName) {

        return hpqcProjectId + "_" + fieldName;
    }


    public static void add(ObjectType objectType, String hpqcProjectId, String qtestOriginField, Field field) {

        Map<String, Field> map = ALLOWED_VALUE_MAP.get(objectType);
        // Lower-casing here and in getField makes lookups ignore field-name case.
        String key = getKey(hpqcProjectId, qtestOriginField.toLowerCase());

        if (null == map) {
            map = new HashMap<>();
            map.put(key, field);
            ALLOWED_VALUE_MAP.put(objectType, map);
        } else {
            map.put(key, field);
        }
    }

    public static List<AllowedValue> getAllowedValues(ObjectType objectType, String hpqcProjectId, String qtestOriginalField) {

        Field field = getField(objectType, hpqcProjectId, qtestOriginalField);

        // An unknown type or field yields an empty list instead of null.
        if (null == field)
            return Collections.emptyList();


        return field.getAllowedValues();
    }

    public static Field getField(ObjectType objectType, String hpqcProjectId, String qtestOriginalField) {
        Map<String, Field> map = ALLOWED_VALUE_MAP.get(objectType);

        if (null == map)
            return null;

        return map.get(getKey(hpqcProjectId, qtestOriginalField.toLowerCase()));
    }

    public static String testRunStatusMap(String hpqcValue) {

        // Switching on a null String throws NullPointerException; unlisted labels pass through
        // unchanged.
        switch (hpqcValue) {

            case "Blocked":
                return "Blocked";

            case "Passed":
                return "Passed";

            case "Failed":
                return "Failed";

            case "No Run":
                return "Unexecuted";

            case "Not Completed":
                return "Incomplete";

            default:
                return hpqcValue;
        }
    }

    public static Long getDefaultStatus(String hpqcProjectId) {

        return resolveStatus(hpqcProjectId, "Unexecuted");
    }

    public static Long resolveStatus(String hpqcProjectId, String status) {

        List<AllowedValue> runStatuses = getAllowedValues(ObjectType.TestRun, hpqcProjectId,
                TestRunProvider.STATUS.getOriginName());

        // Returns null when no status field is cached for the project, before a blank status is
        // even checked.
        if (CollectionUtils.isEmpty(runStatuses)) {
            return null;
        }

        // A blank status falls back to the "Unexecuted" label; that call passes a non-empty
        // status, so it recurses only once.
        if (Strings.isNullOrEmpty(status)) {
            return getDefaultStatus(hpqcProjectId);
        }

        AllowedValue defaultValue = null;

        // Returns on the first match after trimming both labels; otherwise the last entry flagged
        // default is kept.
        for (AllowedValue av : runStatuses) {
            if (status.trim().equals(av.getLabel().trim())) {
                return av.getValue();
            }

            if (av.isDefault()) {
                defaultValue = av;
            }
        }

        // No match and no default gives -1, distinct from the null returned when no statuses are
        // cached.
        return defaultValue == null ? -1L : defaultValue.getValue();
    }
}
