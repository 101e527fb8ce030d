/*
 * Imports HPQC release cycles as qTest test cycles placed under releases. onImportObjects counts
 * the release-cycle rows, then hands the row query and a task creator to the repository, which
 * runs the tasks asynchronously. Each task creates a release-level cycle under the qTest release
 * mapped from rcyc_parent_id, so it depends on that release mapping being present. The task then
 * saves a RELEASE_CYCLES mapping from rcyc_id to the new qTest cycle id.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcReleaseCycleRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.util.List;

import org.qas.qtest.api.internal.model.ArtifactLevel;
import org.qas.qtest.api.services.execution.model.TestCycle;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportTestCycleFromReleaseCycleService extends ImportTestCycleService {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private HpqcReleaseCycleRepository releaseCycleRepository;

    /**
     * The name embeds the table name, giving "Import test cycles from RELEASE_CYCLES".
     */
    @Override
    protected String getTaskName() {
        return "Import test cycles from " + getTableName();
    }

    @Override
    protected String getTableName() {
        return "RELEASE_CYCLES";
    }

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        return "Import test cycle [" + dataObject.get("rcyc_name") + "]";
    }

    @Override
    protected void onImportObjects(final QTestConfig config, final ImportConfig mapping, List<QtestField> fields) throws Exception {
        final String hpqcProjectId = mapping.getHpqcProjectId();
        final long projectId = mapping.getProjectId();

        // The creator captures the config and both project ids, so each row's task needs only the
        // row itself.
        TaskCreator<DataObject> taskCreator = new TaskCreator<DataObject>() {
            @Override
            public Task create(DataObject item) {
                return importCycleFromReleaseCycleTask(config, hpqcProjectId, projectId, item);
            }
        };

        // The query lists every release cycle with the configured row-number expression first; the
        // separate count sets the request size.
        String releaseCycQuery = "select " + appConfig.getRowNumQuery() + ", #release_cycles.* from #release_cycles";
        String releaseCycCountQuery = "select count(*) from #release_cycles";
        long count = releaseCycleRepository.count(hpqcProjectId, releaseCycCountQuery);
        ExecuteRequest executeRequest = new ExecuteRequest<>()
                                                .setName(getTaskName())
                                                .setHpqcProjectId(hpqcProjectId)
                                                .setQuery(releaseCycQuery)
                                                .setArguments(getArguments())
                                                .setTaskCreator(taskCreator)
                                                .setSize(count);

        // The repository runs the query and passes each row to the task creator.
        releaseCycleRepository.queryAndExecuteAsync(executeRequest);
    }

    private Task importCycleFromReleaseCycleTask(final QTestConfig config, final String hpqcProjectId, final long projectId, final DataObject releaseCycle) {
        // The task is named by rcyc_name, and execute imports that single row.
        return new Task() {
            @Override
            public String name() {
                return "Import release cycle: " + releaseCycle.asString("rcyc_name");
            }

            @Override
            public void execute() throws Exception {
                importCycleFromReleaseCycle(config, hpqcProjectId, projectId, releaseCycle);
            }
        };
    }

    private void importCycleFromReleaseCycle(QTestConfig config, String hpqcProjectId, long projectId, DataObject releaseCycle) throws Exception {
        LOG.info("Convert Release Cycle: {} to test cycle", releaseCycle);
        String name = (String) releaseCycle.get("rcyc_name");
        String description = (String) releaseCycle.get("rcyc_description");
        // rcyc_parent_id is cast directly to Integer and used as the HPQC key for the parent
        // release mapping.
        Integer parentId = (Integer)releaseCycle.get("rcyc_parent_id");

        Long releaseId = mappingRepository.findQTestId(hpqcProjectId, "RELEASES", parentId);
        // Order is read from the row's row_index column.
        TestCycle testCycle = new TestCycle()
                                      .withName(name)
                                      .withDescription(description)
                                      .withOrder(releaseCycle.asInteger("row_index"));


        // ArtifactLevel.RELEASE makes releaseId the parent of the new cycle.
        TestCycle result = testExecutionConnector.createTestCycle(config, projectId, testCycle, releaseId, ArtifactLevel.RELEASE);
        LOG.info("Got qTest cycle {}", result);

        //Store id mapping HPQC_RELEASE_CYCLES
        Integer releaseCycleId = releaseCycle.asInteger("rcyc_id");
        // The mapping lets later lookups by rcyc_id find this qTest cycle.
        mappingRepository.save(hpqcProjectId, "RELEASE_CYCLES", releaseCycleId.intValue(), result.getId());
    }
}
