/*
 * Contract for turning an HPQC field definition into a qTest Field: canConvert tells whether an
 * implementation applies, convert builds the Field, and allowedDataTypes lists the qTest data
 * types it accepts.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;

public interface HpqcFieldToQtestFieldConverter {

	boolean canConvert(HpqcField field);
	
	Field convert(String hpqcProjectId, String qcVersion, HpqcField field);
	
	List<DataType> allowedDataTypes(HpqcField hpqcField);
}
