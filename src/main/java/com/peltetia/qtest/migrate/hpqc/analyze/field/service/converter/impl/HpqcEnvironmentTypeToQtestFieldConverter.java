/*
 * Converts the HPQC cy_environment list-combo field into a qTest list whose allowed values are the
 * project's environments, read from HpqcEnvironmentRepository. Each environment becomes an active,
 * non-default value labelled with its name, with its id as the external value and an order of 0,
 * 1, 2 following repository order. The field stays unconstrained and single-valued.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.HpqcUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcEnvironmentType;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcEnvironmentRepository;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpqcEnvironmentTypeToQtestFieldConverter extends AbstractHpqcFieldToQtestFieldConverter {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private HpqcEnvironmentRepository environmentRepository;


    @Override
    public boolean canConvert(HpqcField field) {
        // Both conditions must hold: the edit style must be ListCombo and the column name must be
        // cy_environment, in any letter case.
        return compareEditStyle(field, HpqcFieldEditStyle.ListCombo) && "cy_environment".equalsIgnoreCase(field.getSfColumnName());
    }

    @Override
    protected void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
        LOG.info("Update qTest field {} from HPQC field {}", field, hpqcField);
        field.setAttributeType("Number");
        field.setDataType(DataType.List);
        // The multi-value flag only chooses between List and Checklist; multiple is then forced
        // back to false, so a multi-value HPQC field ends up as a Checklist with multiple false.
        field.setMultiple(HpqcUtils.toBoolean(hpqcField.getSfIsMultivalue()));
        if (field.isMultiple()) {
            field.setDataType(DataType.Checklist);
        }
        // force to be false
        field.setMultiple(false);
        field.setConstrained(false);

        try {
            List<HpqcEnvironmentType> types = environmentRepository.findAll(hpqcProjectId);
            // we should import all environment types, don't set field constrained to true
            int order = 0;
            for (HpqcEnvironmentType type : types) {
                AllowedValue allowedValue = toAllowValue(type);
                allowedValue.withOrder(order);
                field.addAllowedValue(allowedValue);
                order++;
            }
        } catch (Exception ex) {
            LOG.warn("Could not found ENVIRONMENTS table in system: {}", ex.getMessage());
        }
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.List, DataType.Checklist);
    }

    private static AllowedValue toAllowValue(HpqcEnvironmentType type) {
        return new AllowedValue()
                .withLabel(type.getEnvName())
                .withDefault(false)
                .withActive(true)
                .withExtValue(type.getEnvId());
    }
}
