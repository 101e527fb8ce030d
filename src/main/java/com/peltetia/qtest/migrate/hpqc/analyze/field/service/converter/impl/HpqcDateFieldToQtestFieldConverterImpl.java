/*
 * Converts HPQC fields whose user column type matches Date into qTest Date fields with attribute
 * type DateTime, and reports Date as the only allowed data type.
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

@Service
public class HpqcDateFieldToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

    private static final Logger log = LogUtil.getLogger();

    @Override
    public boolean canConvert(HpqcField field) {
        // Tests the user column type, not the edit style, so any Date-typed field qualifies
        // whatever its widget.
        return compareType(field, HpqcFieldValueType.Date);
    }

    @Override
    public void convert(String hpqcProjectId, String qcVersion, HpqcField field, Field toField) {
        log.info("Update qTest field {} from HPQC field {}", toField, field);
        // The label and required flag set by the base class are left as they are; only the
        // attribute type and data type are written.
        toField.setAttributeType("DateTime");
        toField.setDataType(DataType.Date);
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.Date);
    }
}
