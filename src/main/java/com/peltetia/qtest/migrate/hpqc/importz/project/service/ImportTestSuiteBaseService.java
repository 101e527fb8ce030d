/*
 * Shared base for importing HPQC cycles as qTest test suites. importObjects first copies the
 * mapping flag of the release Start Date and End Date fields onto the suite's Planned Start Date
 * and Planned End Date fields, then runs the inherited import. adjustPlanStartDateAndPlanEndDate
 * fits a row's planned dates into the parent release's range, or derives a window when there is no
 * release. It then clamps them to the project's range and writes them back into the row.
 * Subclasses supply the row field names and createTestSuite, which createObject forwards to.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.DateUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcReleaseRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.qas.qtest.api.services.execution.model.TestSuite;
import org.qas.qtest.api.services.project.model.Project;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class ImportTestSuiteBaseService extends ImportObjectService<TestSuite> {
    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private HpqcReleaseRepository hpqcReleaseRepository;

    @Override
    protected Object[] getArguments() {
    	
        return new Object[0];
    }

    @Override
    protected long getQtestObjectId(TestSuite testSuite) {
    	
        return testSuite.getId();
    }

    public void importObjects(QTestConfig qTestConfig, ImportConfig mapping, List<QtestField> releaseFields, List<QtestField> fields) throws Exception {
        adjustWithReleaseFields(releaseFields, fields);
        super.importObjects(qTestConfig, mapping, fields);
    }

    /**
     * Planned Start Date takes its flag from the first release field named Start Date, and Planned
     * End Date from the first named End Date. A suite field with no matching release field keeps
     * its flag.
     */
    protected void adjustWithReleaseFields(List<QtestField> releaseFields, List<QtestField> testSuiteFields) {
        if (null == testSuiteFields) {
            LOG.warn("TestSuite fields is null, reject adjust as Release start, end date field.");
            return;
        }
        for (QtestField qtestField : testSuiteFields) {
            String qtestFieldName = qtestField.getQtestFieldName();
            if ("Planned Start Date".equals(qtestFieldName)) {
                for (QtestField releaseField : releaseFields) {
                    if ("Start Date".equals(releaseField.getQtestFieldName())) {
                        qtestField.setMappingField(releaseField.isMappingField());
                        break;
                    }
                }
            } else if ("Planned End Date".equals(qtestFieldName)) {
                for (QtestField releaseField : releaseFields) {
                    if ("End Date".equals(releaseField.getQtestFieldName())) {
                        qtestField.setMappingField(releaseField.isMappingField());
                        break;
                    }
                }
            }
        }
    }

    protected abstract String getPlanStartDateField();

    protected abstract String getPlanEndDateField();

    protected abstract String getParentField();

    protected abstract TestSuite createTestSuite(QTestConfig qTestConfig,
            ImportConfig mapping,
            DataObject dataObject,
            List<QtestField> fields) throws Exception;

    /**
     * Example: a release running 1 Mar to 31 Mar with a plan start of 15 Feb and no plan end gives
     * 1 Mar to 31 Mar. The results are always written under cy_open_date and cy_close_date,
     * whatever the subclass field names are.
     */
    protected void adjustPlanStartDateAndPlanEndDate(String hpqcProjectId, ImportConfig mapping, DataObject dataObject) {
        Date planStartDate = dataObject.asDate(getPlanStartDateField());
        Date planEndDate = dataObject.asDate(getPlanEndDateField());
        Integer releaseId = dataObject.asInteger(getParentField());
        if ((releaseId != null) && (releaseId > 0)) {
            // The release row is read without a null check, so a parent id that is set must exist
            // in the release table.
            DataObject release = hpqcReleaseRepository.findById(hpqcProjectId, releaseId);
            Date releaseStartDate = release.asDate("rel_start_date");
            Date releaseEndDate = release.asDate("rel_end_date");

            // The start is replaced when it is missing or falls outside the release range.
            if ((planStartDate == null)
                    || planStartDate.before(releaseStartDate)
                    || planStartDate.after(releaseEndDate)) {
                planStartDate = releaseStartDate;
            }
            // This check compares against the start already fixed above, so the two steps must
            // stay in this order.
            if ((planEndDate == null)
                    || planEndDate.after(releaseEndDate)
                    || planEndDate.before(planStartDate)) {
                planEndDate = releaseEndDate;
            }

            // The swap keeps start no later than end if the release dates themselves are inverted.
            if (planStartDate.after(planEndDate)) {
                final Date temp = planStartDate;
                planStartDate = planEndDate;
                planEndDate = temp;
            }

        } else if (planEndDate == null) {
            // With no release and no end date, the start defaults to now and the end is derived
            // from it with DateUtil.computeDate by Calendar.MONTH and 1.
            if (planStartDate == null) {
                planStartDate = new Date();
            }
            planEndDate = DateUtil.computeDate(planStartDate, Calendar.MONTH, 1);
        } else if (planStartDate == null) {
            // With only an end date, the start is derived backward from it with
            // DateUtil.computeDate by Calendar.MONTH and -1.
            planStartDate = DateUtil.computeDate(planEndDate, Calendar.MONTH, -1);
        }

        // A start outside the project range is reset to the project start. The project's start and
        // end dates must both be non-null here.
        Project project = mapping.getImportSetting().getProject();
        if (planStartDate.before(project.getStartDate())
                || planStartDate.after(project.getEndDate())) {
            planStartDate = project.getStartDate();
        }
        // The end is clamped only at the project end, and the swap that follows restores start
        // before end.
        if (planEndDate.after(project.getEndDate())) {
            planEndDate = project.getEndDate();
        }
        if (planStartDate.after(planEndDate)) {
            final Date temp = planStartDate;
            planStartDate = planEndDate;
            planEndDate = temp;
        }

        // The adjusted dates overwrite the row's own values, so later reads of the row see them.
        dataObject.put("cy_open_date", planStartDate);
        dataObject.put("cy_close_date", planEndDate);
    }

    @Override
    protected TestSuite createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
            List<QtestField> fields, String comment) throws Exception {
        return createTestSuite(qTestConfig, mapping, dataObject, fields);
    }
}
