/*
 * Imports HPQC test-cycle folders from the CYCL_FOLD table into qTest as test cycles. In
 * onImportObjects, rows are read in two passes through the cycle-folder repository: first the
 * folders with a release cycle assigned (cf_assign_rcyc set) are queued asynchronously, then the
 * folders without one are run synchronously in cf_item_path order. A shared TaskCreator turns each
 * row into a Task. Each Task creates one qTest cycle under a resolved parent and saves the
 * HPQC-to-qTest id mapping. Later child folders look up that mapping to find their parent.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcCycleFolderRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestExecutionConnector;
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
public class ImportTestCycleService extends ImportObjectService<TestCycle> {
    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    protected QTestTestExecutionConnector testExecutionConnector;
    @Autowired
    protected MapHpqcQTestRepository mappingRepository;
    @Autowired
    protected HpqcCycleFolderRepository cycleFolderRepository;

    @Override
    protected String getImportObjectTaskName(final DataObject dataObject) {
        // The task label comes from the row's raw cf_item_name value.
        return "Import test cycle [" + dataObject.get("cf_item_name") + "]";
    }

    @Override
    protected String getTableName() {
        return "CYCL_FOLD";
    }

    @Override
    protected String getTaskName() {
        return "Import test cycles from " + this.getTableName();
    }

    @Override
    protected String getQuery() {
        // The cf_father_id > -1 filter keeps rows whose father id is zero or greater;
        // onImportObjects splits this same set further by whether cf_assign_rcyc is set.
        return "select cf_item_id, cf_item_name, cf_father_id, cf_view_order, cf_descr, cf_item_path, cf_assign_rcyc from #cycl_fold where cf_father_id > -1 order by cf_item_path asc";
    }

    @Override
    protected String getCountQuery() {
        return "select count(*) from #cycl_fold where cf_father_id > -1";
    }

    @Override
    protected Object[] getArguments() {
        return new Object[]{};
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return null;
    }

    @Override
    protected TestCycle createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId, List<QtestField> fields, String comment) throws Exception {
        return null;
    }

    @Override
    protected int getHpqcObjectId(DataObject object) {
        return 0;
    }

    @Override
    protected long getQtestObjectId(TestCycle object) {
        return 0;
    }

    @Override
    protected void onQueryAndExecute(HpqcJdbcCrudRepository repository, ExecuteRequest executeRequest) {
        repository.queryAndExecuteAsync(executeRequest);
    }

    @Override
    public void importObjects(QTestConfig qTestConfig, ImportConfig mapping, List<QtestField> fields) throws Exception {
        this.onImportObjects(qTestConfig, mapping, fields);
    }

    @Override
    protected void onImportObjects(final QTestConfig config, ImportConfig mapping, List<QtestField> fields) throws Exception {
        final String hpqcProjectId = mapping.getHpqcProjectId();
        final long projectId = mapping.getProjectId();
        // One creator serves both passes; it captures the config and both project ids so every
        // task targets the same projects.
        TaskCreator<DataObject> taskCreator = new TaskCreator<DataObject>() {
            @Override
            public Task create(DataObject item) {
                return importCycleTask(config, hpqcProjectId, projectId, item);
            }
        };
        String asyncQuery = "select cf_item_id, cf_item_name, cf_father_id, cf_view_order, cf_descr, cf_item_path, cf_assign_rcyc from #cycl_fold where cf_father_id > -1 and cf_assign_rcyc is not null order by cf_item_path asc";
        String asyncCountQuery = "select count(*) from #cycl_fold where cf_father_id > -1 and cf_assign_rcyc is not null";
        // The count becomes the request size and uses the same filter as asyncQuery, so both must
        // be changed together.
        long asyncSize = cycleFolderRepository.count(hpqcProjectId, asyncCountQuery);
        ExecuteRequest asyncRequest = new ExecuteRequest<DataObject>(this.getTaskName())
                .setHpqcProjectId(hpqcProjectId)
                .setQuery(asyncQuery)
                .setSize(asyncSize)
                .setTaskCreator(taskCreator);
        // The asynchronous pass is started before the synchronous pass is built and run.
        cycleFolderRepository.queryAndExecuteAsync(asyncRequest);

        String syncQuery = "select cf_item_id, cf_item_name, cf_father_id, cf_view_order, cf_descr, cf_item_path, cf_assign_rcyc from #cycl_fold where cf_father_id > -1 and cf_assign_rcyc is null order by cf_item_path asc";
        String syncCountQuery = "select count(*) from #cycl_fold where cf_father_id > -1 and cf_assign_rcyc is null";
        long syncSize = cycleFolderRepository.count(hpqcProjectId, syncCountQuery);
        // The " (sync)" suffix keeps this request's name apart from the asynchronous one, which
        // gets its name through the constructor.
        ExecuteRequest syncRequest = new ExecuteRequest<DataObject>()
                .setName(this.getTaskName() + " (sync)")
                .setHpqcProjectId(hpqcProjectId)
                .setQuery(syncQuery)
                .setTaskCreator(taskCreator)
                .setSize(syncSize);
        // Ordering by cf_item_path puts a parent path, as a prefix, before its children's paths.
        // Each parent's mapping is therefore saved before its children look it up within this
        // pass.
        cycleFolderRepository.queryAndExecuteSync(syncRequest);


    }

    /**
     * Defers the work until the executor calls execute, and names the task by cf_item_name for
     * reporting.
     */
    private Task importCycleTask(final QTestConfig config, final String hpqcProjectId, final long projectId, final DataObject cycleFolder) {
        return new Task() {
            @Override
            public String name() {
                return "Import cycle: " + cycleFolder.asString("cf_item_name");
            }

            @Override
            public void execute() throws Exception {
                importCycle(config, hpqcProjectId, projectId, cycleFolder);
            }
        };
    }


    /**
     * Picks the parent in this order: the release cycle mapped from cf_assign_rcyc, then the
     * folder mapped from cf_father_id, and finally the project root. For example, cf_assign_rcyc
     * 12 mapped to qTest id 500 gives parent 500 at TEST_CYCLE level. If 12 is unmapped and the
     * father is unmapped too, the parent is null and the level is ROOT.
     */
    private void importCycle(QTestConfig config, String hpqcProjectId, long projectId, DataObject cycleFolder) throws Exception {
        try {
            TestCycle testCycle;
            Long parentId;
            ArtifactLevel level;

            Long testCycleId = mappingRepository.findQTestId(hpqcProjectId, "RELEASE_CYCLES", cycleFolder.asInteger("cf_assign_rcyc"));
            // A mapping of zero or less counts as absent and falls through to the father lookup.
            if (null != testCycleId && testCycleId > 0) {
                parentId = testCycleId;
                level = ArtifactLevel.TEST_CYCLE;
            } else {
                Integer fatherId = cycleFolder.asInteger("cf_father_id");
                // Resolves to the qTest id saved below when the parent folder was imported, or
                // null if it was not.
                parentId = mappingRepository.findQTestId(hpqcProjectId, "CYCL_FOLD", fatherId);
                level = ArtifactLevel.TEST_CYCLE;
            }

            // Overrides the TEST_CYCLE level set in either branch, so a null parent is always
            // created at ROOT.
            if (parentId == null) {
                level = ArtifactLevel.ROOT;
            }

            testCycle = new TestCycle()
                    .withName(cycleFolder.asString("cf_item_name"))
                    .withDescription(cycleFolder.asString("cf_descr"));
            TestCycle result = testExecutionConnector.createTestCycle(config, projectId, testCycle, parentId, level);

            Integer cycleFolderId = cycleFolder.asInteger("cf_item_id");
            // This mapping is what child folders find through the cf_father_id lookup.
            mappingRepository.save(hpqcProjectId, "CYCL_FOLD", cycleFolderId, result.getId());
            LOG.info("Test cycle created: {}", result);
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the task still completes. No mapping is saved
            // for the failed folder, so its children are later created at ROOT.
            LOG.error("Got an error during migrate the test cycle, message: {}", ex.getMessage(), ex);
        }

    }

}
