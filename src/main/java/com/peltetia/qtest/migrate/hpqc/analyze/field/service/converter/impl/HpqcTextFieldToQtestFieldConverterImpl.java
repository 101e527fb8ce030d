/*
 * Maps HPQC fields that have no edit style and a Char or Memo value type onto a qTest long-text
 * field. canConvert picks which fields reach convert, and convert then sets the attribute type and
 * data type on the given Field in place. A plain Char field becomes a single-line text box;
 * everything else accepted here becomes a rich editor.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldValueType;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Convert <code>HpqcField</code> that is text field to <code>QtestField</code>.
 */
@Service
public class HpqcTextFieldToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

    private static final Logger log = LogUtil.getLogger();

    @Override
    public boolean canConvert(HpqcField hpqcField) {
        final String editStyle = hpqcField.getSfEditStyle();
        // Any field with an edit style set is left to other converters, even if its value type is
        // Char or Memo.
        return editStyle == null && compareType(hpqcField, HpqcFieldValueType.Char, HpqcFieldValueType.Memo);
    }

    @Override
    public void convert(String hpqcProjectId, String version, HpqcField hpqcField, Field field) {
        log.info("Update qTest field {} from HPQC field {}", field, hpqcField);
        field.setAttributeType("LongText");
        // Only a Char value type whose column type is not Memo gets a TextBox. For example, Char
        // stored in a Memo column, or any Memo field, falls through to Editor.
        if (compareType(hpqcField, HpqcFieldValueType.Char) && !compareColumnType(hpqcField, HpqcFieldValueType.Memo)) {
            field.setDataType(DataType.TextBox);
        } else {
            field.setDataType(DataType.Editor);
        }
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        // Both data types are offered because convert may pick either one.
        return Arrays.asList(DataType.TextBox, DataType.Editor);
    }
}
