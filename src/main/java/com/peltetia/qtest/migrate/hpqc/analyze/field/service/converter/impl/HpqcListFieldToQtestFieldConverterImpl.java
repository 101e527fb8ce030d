/*
 * Converts HPQC list and tree combo fields into qTest List or Checklist fields and fills their
 * allowed values from one of two HPQC list repositories. canConvert leaves out the TEST subject
 * and type columns, the environment column and any field with a reference table. convert sets the
 * types, then reads the root list id. Depending on the edit style, the by-code flag and the
 * resolved QC version, it loads items through HpqcListItemRepository or HpqcAllListItemRepository,
 * each by the root item's path.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.HpqcUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcAllListItem;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcListItem;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcAllListItemRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcListItemRepository;
import com.peltetia.qtest.migrate.qtest.artifact.provider.DefectProvider;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpqcListFieldToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private HpqcListItemRepository listItemRepository;
    @Autowired
    private HpqcAllListItemRepository allListItemRepository;

    @Override
    public boolean canConvert(HpqcField field) {

        // Only the ListCombo and TreeCombo edit styles qualify; any other style is rejected before
        // the name checks.
        if (!compareEditStyle(field, HpqcFieldEditStyle.ListCombo) && (!compareEditStyle(field, HpqcFieldEditStyle.TreeCombo))) {
            return false;
        }

        if ("ts_subject".equalsIgnoreCase(field.getSfColumnName()) && "TEST".equalsIgnoreCase(field.getSfTableName())) {
            return false;
        }

        // TEST.ts_type is left to HpqcTestTypeToQtestFieldConverterImpl, which matches it by name
        // alone.
        if ("ts_type".equalsIgnoreCase(field.getSfColumnName()) && "TEST".equalsIgnoreCase(field.getSfTableName())) {
            return false;
        }

        // cy_environment in any table is left to HpqcEnvironmentTypeToQtestFieldConverter.
        if ("cy_environment".equalsIgnoreCase(field.getSfColumnName())) {
            return false;
        }

        // A field with a non-empty reference table is rejected; a null or empty one is accepted.
        return Strings.isNullOrEmpty(field.getSfReferenceTable());
    }

    @Override
    protected void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
        LOG.info("Update qTest field {} from HPQC field {}", field, hpqcField);
        field.setAttributeType("Number");
        field.setDataType(DataType.List);
        // Multi-value HPQC fields become a Checklist with multiple true; others stay a List.
        // Unlike the environment converter, multiple is not reset afterwards.
        field.setMultiple(HpqcUtils.toBoolean(hpqcField.getSfIsMultivalue()));
        if (field.isMultiple()) {
            field.setDataType(DataType.Checklist);
        }
        // The field starts unconstrained; the loaders switch it to constrained only when they find
        // at least one item.
        field.setConstrained(Boolean.FALSE);
        // isModuleField is asked about the Field as built so far; a match changes only the
        // attribute type to Module and keeps the data type.
        if (DefectProvider.isModuleField(field)) {
            field.setAttributeType("Module");
        }
        String sfRootId = hpqcField.getSfRootId();
        // Without a root id no values can be looked up, so the field is returned typed but with no
        // allowed values.
        if (Strings.isNullOrEmpty(sfRootId)) {
            return;
        }

        // ListCombo fields, and TreeCombo fields whose by-code flag is false, take the
        // version-based branch; a TreeCombo with by-code true takes the else branch.
        boolean hasListItem = compareEditStyle(hpqcField, HpqcFieldEditStyle.ListCombo)
                || (compareEditStyle(hpqcField, HpqcFieldEditStyle.TreeCombo) && !HpqcUtils.toBoolean(hpqcField.getSfIsByCode()));
        // Long.parseLong throws NumberFormatException for a non-numeric root id, and nothing in
        // this method catches it.
        Long rootId = Long.parseLong(sfRootId);

        if (hasListItem) {
            // Versions above HPQC_V10 read HpqcListItemRepository; HPQC_V10 and below read
            // HpqcAllListItemRepository.
            if (HpqcUtils.resolveQcVersion(qcVersion) > HpqcUtils.HPQC_V10) {
                getListItem(hpqcProjectId, rootId, field);
            } else {
                getAllListItem(hpqcProjectId, rootId, field);
            }
        } else {
            // By-code tree combos try the all-lists repository first, whatever the version, and
            // use the list-item repository only when that left the allowed values empty.
            getAllListItem(hpqcProjectId, rootId, field);
            if (CollectionUtils.isEmpty(field.getAllowedValues())) {
                getListItem(hpqcProjectId, rootId, field);
            }
        }
    }

    /**
     * Finds the root entry, then every entry under its absolute path, and adds each as an allowed
     * value; a missing root or an empty result leaves the field unchanged by this method.
     */
    private void getAllListItem(String hpqcProjectId, Long rootId, Field field) {
        HpqcAllListItem rootItem = allListItemRepository.findById(hpqcProjectId, rootId);
        if (rootItem == null) {
            return;
        }
        List<HpqcAllListItem> allListItems = allListItemRepository.findByPath(hpqcProjectId, rootItem.getAlAbsolutePath(), false);
        // Order comes from each item's view order inside toAllowValue, so no counter is kept here,
        // unlike getListItem.
        if (allListItems != null && !allListItems.isEmpty()) {
            field.setConstrained(Boolean.TRUE);

            for (HpqcAllListItem item : allListItems) {
                AllowedValue allowedValue = HpqcListFieldToQtestFieldConverterImpl.toAllowValue(item);
                field.addAllowedValue(allowedValue);
            }
        }
    }

    /**
     * Same steps as getAllListItem but keyed by the root's path in HpqcListItemRepository; items
     * get orders 0, 1, 2 in the order the repository returns them.
     */
    private void getListItem(String hpqcProjectId, Long rootId, Field field) {
        HpqcListItem rootItem = listItemRepository.findById(hpqcProjectId, rootId);
        if (rootItem == null) {
            return;
        }
        List<HpqcListItem> listItems = listItemRepository.findByPath(hpqcProjectId, rootItem.getLsPath(), false);
        if (listItems != null && !listItems.isEmpty()) {
            field.setConstrained(Boolean.TRUE);
            int order = 0;
            for (HpqcListItem item : listItems) {
                AllowedValue allowedValue = HpqcListFieldToQtestFieldConverterImpl.toAllowValue(item);
                allowedValue.withOrder(order);
                field.addAllowedValue(allowedValue);
                order++;
            }
        }
    }

    @Override
    public List<DataType> allowedDataTypes(HpqcField hpqcField) {
        return Arrays.asList(DataType.List, DataType.Checklist);
    }

    /**
     * Public and static so the test type converter can reuse it. It sets no external value and no
     * order, so a caller that needs an order must add one itself.
     */
    public static AllowedValue toAllowValue(HpqcListItem item) {
        return new AllowedValue()
                .withLabel(item.getLsName())
                .withDefault(Boolean.FALSE)
                .withActive(Boolean.TRUE);
    }

    /**
     * The item id becomes the external value as a string, and a null view order maps to
     * Integer.MAX_VALUE; for example, view orders 3, null, 1 give orders 3, MAX_VALUE, 1.
     */
    public static AllowedValue toAllowValue(HpqcAllListItem item) {
        return new AllowedValue()
                .withLabel(item.getAlDescription())
                .withDefault(Boolean.FALSE)
                .withActive(Boolean.TRUE)
                .withExtValue(String.valueOf(item.getAlItemId()))
                .withOrder(item.getAlViewOrder() == null ? Integer.MAX_VALUE : item.getAlViewOrder());
    }
}
