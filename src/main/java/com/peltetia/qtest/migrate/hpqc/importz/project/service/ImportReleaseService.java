/*
 * Supplies the base importer with the RELEASES query and turns each row into a qTest release. The
 * base counts the rows, queries them in rel_id order and runs one task per row in turn, since
 * onQueryAndExecute is not overridden here. Each task takes rel_id as the HPQC id, calls
 * createObject, and saves the returned release's qTest id against that rel_id.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcReleaseRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestPlanConnector;

import java.util.List;

import org.qas.qtest.api.services.plan.model.Release;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Imports HPQC RELEASES rows as qTest releases. Each is mapped under "RELEASES" by rel_id, where
 * requirements, defects, test cycles and test suites look it up.
 */
@Service
public class ImportReleaseService extends ImportObjectService<Release> {

    @Autowired
    private HpqcReleaseRepository hpqcReleaseRepository;

    @Autowired
    private QTestTestPlanConnector qTestTestPlanConnector;

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        return formatTaskName("Import release [%s]", dataObject.asString("rel_name"));
    }

    @Override
    protected String getTableName() {
        return "RELEASES";
    }

    @Override
    protected String getTaskName() {
        return "Import releases";
    }

    @Override
    protected String getQuery() {
        // Ordering by rel_id makes the releases get created, and mapped, in ascending HPQC id
        // order.
        return "select * from #releases order by rel_id";
    }

    @Override
    protected String getCountQuery() {
        // Counts the same unfiltered table as the query, so the request size equals the number of
        // rows run.
        return "select count(*) from #releases";
    }

    @Override
    protected Object[] getArguments() {
        // Neither query has a parameter, so both are given an empty argument array.
        return new Object[0];
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return hpqcReleaseRepository;
    }

    /**
     * Start and end dates and the description travel as field values of the mapped fields.
     */
    @Override
    protected Release createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
                                   List<QtestField> fields, String comment) throws Exception {
        Release release = new Release()
                .withName(dataObject.asString("rel_name"))
                .withFieldValues(getFieldValues(mapping.getHpqcProjectId(), dataObject, fields));
        // The release qTest returns, not the one built here, is passed back, so the base maps the
        // id qTest assigned; the given config is used as it is.
        return qTestTestPlanConnector.createRelease(qTestConfig, mapping.getProjectId(), release);
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
        return dataObject.asInteger("rel_id");
    }

    @Override
    protected long getQtestObjectId(Release release) {
        return release.getId();
    }
}
