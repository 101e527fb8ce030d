/*
 * Imports HPQC cycles, except the one named 'default', as qTest test suites. Each cycle is joined
 * with its release cycle to learn its parent release. For each row, the planned dates are adjusted
 * first. The parent is then the mapped cycle folder, else the mapped release, else the root. The
 * suite is created through the execution connector. A failure is logged, and the row yields null.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcCycleRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestExecutionConnector;

import java.util.List;

import org.qas.qtest.api.internal.model.ArtifactLevel;
import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.services.execution.model.TestSuite;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportTestSuiteService extends ImportTestSuiteBaseService {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private MapHpqcQTestRepository mappingRepository;

    @Autowired
    private HpqcCycleRepository hpqcCycleRepository;

    @Autowired
    private QTestTestExecutionConnector testExecutionConnector;

    @Override
    protected String getQuery() {
        // The left join keeps cycles with no release cycle; for them rcyc_parent_id is null, and
        // they fall through to the folder or root placement.
        return "select " + appConfig.getRowNumQuery()
                + ", #cycle.*,rcyc_parent_id from #cycle left join #release_cycles on cy_assign_rcyc=rcyc_id where cy_cycle<>'default' order by cy_cycle asc";
    }

    @Override
    protected String getCountQuery() {
        // The count must use the same join and filter as the main query so that totals match the
        // rows processed.
        return "select count(*) from #cycle left join #release_cycles on cy_assign_rcyc=rcyc_id where cy_cycle<>'default'";
    }

    @Override
    protected String getTableName() {
        return "CYCLE";
    }

    @Override
    protected String getTaskName() {
        return "Import test suite";
    }

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        return "Import test suite [" + dataObject.asString("cy_cycle_id") + "]";
    }

    @Override
    protected TestSuite createTestSuite(QTestConfig config, ImportConfig mapping, DataObject dataObject,
            List<QtestField> fields) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        long projectId = mapping.getProjectId();
        TestSuite testSuite = null;

        try{
            // The dates are fixed before getFieldValues reads this same row, so any mapped date
            // field sees the adjusted values.
            adjustPlanStartDateAndPlanEndDate(hpqcProjectId, mapping, dataObject);
            // cy_folder_id is the cycle folder; a positive value takes precedence over the
            // release.
            Integer cycleId = dataObject.asInteger("cy_folder_id");
            Integer order = dataObject.asInteger("row_index");

            // TestSuite is uploaded to root
            ArtifactLevel artifactLevel = ArtifactLevel.ROOT;
            // Root placement is sent with parent id 0.
            Long parentId = 0L;

            // change parent of test suite if there is a cycle folder or a release
            if ((cycleId != null) && (cycleId > 0)) {
                // If the folder has no mapping yet, parentId becomes null while the level stays
                // TEST_CYCLE.
                parentId = mappingRepository.findQTestId(hpqcProjectId, "CYCL_FOLD", cycleId.toString());
                artifactLevel = ArtifactLevel.TEST_CYCLE;
            } else {
                Integer releaseId = dataObject.asInteger("rcyc_parent_id");
                if ((releaseId != null) && (releaseId > 0)) {
                    parentId = mappingRepository.findQTestId(hpqcProjectId, "RELEASES", releaseId.toString());
                    artifactLevel = ArtifactLevel.RELEASE;
                }
            }

            List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);

            // build test suite
            testSuite = new TestSuite().withName(dataObject.asString("cy_cycle")).withOrder(order).withFieldValues(fieldValues);
            return testExecutionConnector.createTestSuite(config, projectId, testSuite, parentId, artifactLevel);
        }catch (Exception ex){
            // testSuite is still null when the failure happened before the suite was built.
            LOG.warn("Could not insert the testsuite to qTest {}", testSuite, ex);
            return null;
        }

    }

    @Override
    protected String getComment(DataObject dataObject) {
        // cy_comment is the comment the base class records for this cycle.
        return dataObject.asString("cy_comment");
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return hpqcCycleRepository;
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
        // cy_cycle_id is the HPQC key that the suite mapping is saved under.
        return dataObject.asInteger("cy_cycle_id");
    }

    @Override
    protected String getPlanStartDateField() {
        // Read by the base class's date adjustment as the planned start.
        return "cy_open_date";
    }

    @Override
    protected String getPlanEndDateField() {
        // Read by the base class's date adjustment as the planned end.
        return "cy_close_date";
    }

    @Override
    protected String getParentField() {
        // The parent release id supplied by the join; a positive value puts the dates inside that
        // release's range.
        return "rcyc_parent_id";
    }

}
