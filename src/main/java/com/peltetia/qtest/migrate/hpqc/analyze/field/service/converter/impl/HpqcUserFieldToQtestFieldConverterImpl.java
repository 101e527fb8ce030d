/*
 * Maps HPQC fields whose edit style is UserCombo onto a qTest user-list field, and keeps whether
 * the HPQC field accepts several values. canConvert selects the fields, and convert updates the
 * given Field in place.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.HpqcUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Convert <code>HpqcField</code> that is user field to <code>QtestField</code>.
 */
@Service
public class HpqcUserFieldToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

    private static final Logger log = LogUtil.getLogger();

    @Override
    public boolean canConvert(HpqcField hpqcField) {
        return compareEditStyle(hpqcField, HpqcFieldEditStyle.UserCombo);
    }

    @Override
    public void convert(String hpqcProjectId, String version, HpqcField hpqcField, Field field) {
        log.info("Update qTest field {} from HPQC field {}", field, hpqcField);
        // The HPQC multivalue flag is turned into a boolean by HpqcUtils.toBoolean and copied
        // straight onto the qTest field's multiple setting.
        boolean multiple = HpqcUtils.toBoolean(hpqcField.getSfIsMultivalue());
        field.setAttributeType("UserList");
        field.setDataType(DataType.UserList);
        field.setMultiple(multiple);
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        // UserList is the only data type accepted, matching what convert always sets.
        return Arrays.asList(DataType.UserList);
    }
}
