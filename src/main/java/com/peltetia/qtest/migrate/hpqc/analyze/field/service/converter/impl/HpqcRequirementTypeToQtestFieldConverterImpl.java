/*
 * Converts HPQC requirement-type combo fields into single-value qTest List fields whose allowed
 * values are the project's requirement types. The types are read from
 * HpqcRequirementTypeRepository. Each becomes an active, non-default value labelled with its name,
 * with its type id as the external value, numbered from 0 in repository order.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcRequirementType;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRequirementTypeRepository;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpqcRequirementTypeToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

    private static final Logger log = LogUtil.getLogger();

    @Autowired
    private HpqcRequirementTypeRepository hpqcRequirementTypeRepository;

    @Override
    public boolean canConvert(HpqcField field) {
        // Matches on edit style alone; HpqcNumberFieldToQtestFieldConverterImpl refuses this same
        // edit style, so a numeric requirement-type field is handled here.
        return compareEditStyle(field, HpqcFieldEditStyle.ReqTypeCombo);
    }

    @Override
    protected void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
        log.info("Update qTest field {} from HPQC field {}", field, hpqcField);
        field.setAttributeType("Number");
        field.setDataType(DataType.List);
        field.setMultiple(false);
        // Left unconstrained even when values are added, unlike the generic list converter, which
        // constrains a field once it finds items.
        field.setConstrained(false);
        // Unlike the environment converter, a repository failure is not caught here and propagates
        // out of convert; an empty result leaves the list with no values.
        List<HpqcRequirementType> requirementTypes = hpqcRequirementTypeRepository.findAll(hpqcProjectId);
        // For example, three types returned as A, B and C get orders 0, 1 and 2.
        int order = 0;
        for (HpqcRequirementType type : requirementTypes) {
            AllowedValue allowedValue = HpqcRequirementTypeToQtestFieldConverterImpl.toAllowValue(type);
            allowedValue.withOrder(order);
            field.addAllowedValue(allowedValue);
            order++;
        }
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.List);
    }

    private static AllowedValue toAllowValue(HpqcRequirementType type) {
        return new AllowedValue()
                .withLabel(type.getTprName())
                .withDefault(false)
                .withActive(true)
                .withExtValue(type.getTprTypeId());
    }
}
