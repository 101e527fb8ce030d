/*
 * Converts the HPQC release fields bg_detected_in_rel and bg_target_rel, edited as
 * ReleaseSingleTreeCombo, into single-value, unconstrained qTest List fields with no allowed
 * values. Each gets the attribute type AffectedRelease or TargetRelease according to its column.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.springframework.stereotype.Service;

@Service
public class HpqcReleaseSingleTreeComboToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

    @Override
    public boolean canConvert(HpqcField field) {
        // Both the edit style and one of the two column names, in any letter case, must match.
        return compareEditStyle(field, HpqcFieldEditStyle.ReleaseSingleTreeCombo) &&
                ("bg_detected_in_rel".equalsIgnoreCase(field.getSfColumnName()) || "bg_target_rel".equalsIgnoreCase(field.getSfColumnName()));
    }

    @Override
    protected void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
        field.setConstrained(Boolean.FALSE);
        field.setDataType(DataType.List);
        // Every match defaults to AffectedRelease; only bg_target_rel is switched to
        // TargetRelease, so bg_detected_in_rel keeps the default.
        field.setAttributeType("AffectedRelease");
        if ("bg_target_rel".equalsIgnoreCase(hpqcField.getSfColumnName())) {
            field.setAttributeType("TargetRelease");
        }
        field.setMultiple(Boolean.FALSE);
        // The allowed values are replaced by an empty list, so nothing is read from HPQC for these
        // fields.
        field.setAllowedValues(Collections.emptyList());
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.List);
    }
}
