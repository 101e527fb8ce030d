/*
 * Base class for the HPQC-to-qTest field converters: the final convert builds a qTest Field with a
 * label and a required flag, then hands it to the subclass's protected convert to fill in types
 * and values. The label comes from the HPQC user label unless ArtifactFactory returns a
 * FieldSetting for the field's table, which then overrides both label and required. The compare
 * helpers let subclasses test a field's user column type, column type or edit style against the
 * enum values.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldValueType;
import com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.HpqcFieldToQtestFieldConverter;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;
import com.peltetia.qtest.migrate.qtest.artifact.provider.ArtifactFactory;

import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;

public abstract class AbstractHpqcFieldToQtestFieldConverter implements HpqcFieldToQtestFieldConverter {

    private static final Logger log = LogUtil.getLogger();

    @Override
    public final Field convert(String hpqcProjectId, String qcVersion, HpqcField field) {
        log.info("Convert HPQC field {}", field);
        String label = field.getSfUserLabel();
        boolean required = false;
        // With no FieldSetting the field keeps its HPQC user label and is never required.
        FieldSetting fs = ArtifactFactory.getFieldSetting(field.getSfTableName(), field);
        if (null != fs) {
            label = fs.getLabel();
            required = fs.isRequired();
        }
        Field qf = new Field().withLabel(label).withRequired(required);
        convert(hpqcProjectId, qcVersion, field, qf);
        return qf;
    }

    /**
     * Subclasses receive the already labelled Field and set its attribute type, data type and
     * allowed values in place; the caller gets back whatever the Field holds after this call.
     */
    protected abstract void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field qTestField);

    protected final boolean compareType(HpqcField field, HpqcFieldValueType type) {
        String fieldType = field.getSfUserColumnType();
        return type.matches(fieldType);
    }

    /**
     * Unlike compareType, this checks the field's column type rather than its user column type.
     */
    protected final boolean compareColumnType(HpqcField field, HpqcFieldValueType type) {
        String fieldType = field.getSfColumnType();
        return type.matches(fieldType);
    }

    /**
     * Varargs form: returns true as soon as any given type matches the user column type; with no
     * types passed it returns false.
     */
    protected final boolean compareType(HpqcField field, HpqcFieldValueType... types) {
        String fieldType = field.getSfUserColumnType();
        for (HpqcFieldValueType type : types) {
            if (type.matches(fieldType)) {
                return true;
            }
        }
        return false;
    }

    protected final boolean compareEditStyle(HpqcField field, HpqcFieldEditStyle editStyle) {
        String fieldEditStyle = field.getSfEditStyle();
        return editStyle.matches(fieldEditStyle);
    }
}
