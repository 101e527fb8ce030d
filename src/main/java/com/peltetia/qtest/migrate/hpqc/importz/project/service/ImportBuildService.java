/*
 * Overrides the ImportObjectService hooks with build-specific parts: the table, the ordered row
 * query and its count, the repository that runs them, how one row becomes a qTest build, and which
 * ids go into the mapping. Each build is created through the test plan connector.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcBuildRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestPlanConnector;

import java.util.List;

import org.qas.qtest.api.services.plan.model.Build;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Imports HPQC QPM_MILESTONES rows as qTest builds under the release mapped from ms_release_id, so
 * releases must be imported first. Each is mapped under "QPM_MILESTONES" by ms_id.
 */
@Service
public class ImportBuildService extends ImportObjectService<Build> {

    @Autowired
    private HpqcBuildRepository hpqcBuildRepository;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private QTestTestPlanConnector qTestTestPlanConnector;

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        // The %s placeholder takes the row's ms_name.
        return formatTaskName("Import build [%s]", dataObject.asString("ms_name"));
    }

    @Override
    protected String getTableName() {
        // Matches the entity name under which ImportAttachmentService looks up imported builds.
        return "QPM_MILESTONES";
    }

    @Override
    protected String getTaskName() {
        return "Import builds";
    }

    @Override
    protected String getQuery() {
        // The "#" prefix is kept for the project prefix, as SqlUtil.buildName allows. Ordering by
        // ms_id keeps the same order on every run.
        return "select * from #qpm_milestones order by ms_id";
    }

    @Override
    protected String getCountQuery() {
        // Counts exactly the rows getQuery selects, with no filter, so the count and the rows
        // agree.
        return "select count(*) from #qpm_milestones";
    }

    @Override
    protected Object[] getArguments() {
        // Neither query has placeholders, so the argument array is empty.
        return new Object[0];
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return hpqcBuildRepository;
    }

    @Override
    protected Build createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
                                 List<QtestField> fields, String comment) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        // Null when the release was not imported; the build is then sent without a release.
        Long releaseId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "RELEASES", dataObject.asInteger("ms_release_id"));
        // getFieldValues builds the field values from the row and the given fields. objectId and
        // comment are not used for builds.
        Build build = new Build()
                .withName(dataObject.asString("ms_name"))
                .withFieldValues(getFieldValues(hpqcProjectId, dataObject, fields));
        // Returns the build that qTest created; getQtestObjectId reads its id for the mapping.
        return qTestTestPlanConnector.createBuild(qTestConfig, mapping.getProjectId(), releaseId, build);
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
        return dataObject.asInteger("ms_id");
    }

    @Override
    protected long getQtestObjectId(Build build) {
        return build.getId();
    }
}
