/*
 * Converts the HPQC TEST.ts_type column into a single-value, unconstrained qTest List whose
 * allowed values are the project's test types. For versions above HPQC_V10 it looks up items in
 * HpqcListItemRepository by logical name and falls back to a lookup by name when that throws.
 * Older versions use HpqcAllListItemRepository by logical name. The allowed values are built with
 * the static helpers of HpqcListFieldToQtestFieldConverterImpl.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.HpqcUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcAllListItem;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcListItem;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcAllListItemRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcListItemRepository;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpqcTestTypeToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private HpqcListItemRepository hpqcListItemRepository;
    @Autowired
    private HpqcAllListItemRepository hpqcAllListItemRepository;

    @Override
    public boolean canConvert(HpqcField field) {
        // Matches on table and column name only, in any letter case and whatever the edit style;
        // the generic list converter refuses this same column.
        return "ts_type".equalsIgnoreCase(field.getSfColumnName()) && "TEST".equalsIgnoreCase(field.getSfTableName());
    }

    @Override
    protected void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
        LOG.info("Update qTest field: {} from HPQC field {}", field, hpqcField);
        field.setAttributeType("Number");
        field.setDataType(DataType.List);
        field.setMultiple(Boolean.FALSE);
        // Stays unconstrained even when values are found, unlike the generic list converter.
        field.setConstrained(Boolean.FALSE);
        if (HpqcUtils.resolveQcVersion(qcVersion) > HpqcUtils.HPQC_V10) {
            List<HpqcListItem> listItems;
            try {
                // The newer lookup uses the logical name hp.qc.test-type, while the older branch
                // below uses TestType as the logical name.
                listItems = hpqcListItemRepository.findByLogicalName(hpqcProjectId, "hp.qc.test-type");
            } catch (Exception ex) {
                // An item named TestType is the fallback; when there is none, the field gets no values.
                listItems = hpqcListItemRepository.findByName(hpqcProjectId, "TestType");
            }
            if (listItems != null && !listItems.isEmpty()) {
                for(HpqcListItem item : listItems) {
                    // The HpqcListItem helper sets no order, so none is assigned here, whereas the
                    // older branch's helper copies each item's view order.
                    field.addAllowedValue(HpqcListFieldToQtestFieldConverterImpl.toAllowValue(item));
                }
            }
        } else {
            // Not wrapped in a try: a failure here propagates out of convert, unlike the lookup
            // above.
            List<HpqcAllListItem> lists = hpqcAllListItemRepository.findByLogicalName(hpqcProjectId, "TestType");
            if (lists != null && !lists.isEmpty()) {
                for(HpqcAllListItem item : lists) {
                    field.addAllowedValue(HpqcListFieldToQtestFieldConverterImpl.toAllowValue(item));
                }
            }
        }
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.List);
    }
}
