package com.peltetia.qtest.migrate.qtest.artifact.model;

import org.qas.qtest.api.internal.model.Field;

/**
 * How one HPQC system column maps to a qTest system field: the qTest label and original name,
 * whether it is required, whether its allowed values are sent to qTest and whether the user may
 * map the column to another field instead.
 */
public class FieldSetting {

    private final String hpqcColumn;

    private final String label;

    private final String originName;

    private final boolean required;

    private final boolean updateSystemField;

    private final boolean allowMapOtherField;

    public FieldSetting(String hpqcColumn, String label, String originName, boolean required,
                        boolean updateSystemField, boolean allowMapOtherField) {
        this.hpqcColumn = hpqcColumn;
        this.label = label;
        this.originName = originName;
        this.required = required;
        this.updateSystemField = updateSystemField;
        this.allowMapOtherField = allowMapOtherField;
    }

    /**
     * The original name of a qTest field, or its label when qTest sent none.
     */
    public static String getOriginalName(Field field) {
        return null == field.getOriginName() ? field.getLabel() : field.getOriginName();
    }

    public String getHpqcColumn() {
        return hpqcColumn;
    }

    public String getLabel() {
        return label;
    }

    public String getOriginName() {
        return originName;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isUpdateSystemField() {
        return updateSystemField;
    }

    public boolean isAllowMapOtherField() {
        return allowMapOtherField;
    }

    @Override
    public String toString() {
        return "FieldSetting{" + hpqcColumn + " -> " + label + '}';
    }
}
