/*
 * Converts HPQC fields whose user column type is Number or Float into qTest Number fields, except
 * requirement-type combos. Its convert fills in the attribute type and data type only where they
 * are still unset, and allowedDataTypes also accepts text data types.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.impl;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldValueType;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class HpqcNumberFieldToQtestFieldConverterImpl extends AbstractHpqcFieldToQtestFieldConverter {

	private static final Logger log = LogUtil.getLogger();
	
	@Override
	public boolean canConvert(HpqcField field) {
		// Checked first so that a numeric requirement-type combo is left to
		// HpqcRequirementTypeToQtestFieldConverterImpl rather than becoming a plain number.
		if (compareEditStyle(field, HpqcFieldEditStyle.ReqTypeCombo)) {
			return false;
		}
		return compareType(field, HpqcFieldValueType.Number, HpqcFieldValueType.Float);
	}

	@Override
	public void convert(String hpqcProjectId, String qcVersion, HpqcField hpqcField, Field field) {
		log.info("Update qTest field {} from HPQC field {}", field, hpqcField);
		// Both types are written only when missing, with DataType.Unknown counted as missing for
		// the data type, so values already on the Field are kept.
		if (null == field.getAttributeType()) {
			field.setAttributeType("Number");
		}
		if (field.getDataType() == null || DataType.Unknown.equals(field.getDataType())) {
			field.setDataType(DataType.Number);
		}
	}

	@Override
	public List<DataType> allowedDataTypes(HpqcField hpqcField) {
		// Number plus TextBox, TextArea and Editor, so a numeric HPQC field may also map to a text
		// field.
		return Arrays.asList(DataType.Number, DataType.TextBox, DataType.TextArea, DataType.Editor);
	}
}
