/*
 * Recreates HPQC requirement coverage links in qTest. importLinks counts the #req_cover rows and
 * hands the query, its size and a task creator to the repository, which runs one task per row
 * asynchronously. Each task translates the requirement and test case ids through the "REQ" and
 * "TEST" mappings saved by earlier imports and links the two qTest objects. Rows whose ids have no
 * mapping produce no link.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcLinkTestCaseRequirement;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcLinkTestCaseRequirementRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestProjectConnector;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportLinkTestCaseRequirementService {

    @Autowired
    private QTestProjectConnector qTestProjectConnector;

    @Autowired
    private HpqcLinkTestCaseRequirementRepository hpqcLinkTestCaseRequirementRepository;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    public void importLinks(final  QTestConfig qTestConfig, final String hpqcProjectId, final long projectId) {
        TaskCreator<HpqcLinkTestCaseRequirement> taskCreator = new TaskCreator<HpqcLinkTestCaseRequirement>() {
            @Override
            public Task create(HpqcLinkTestCaseRequirement link) {
                return importLinkTestCaseRequirementTask(qTestConfig, hpqcProjectId, projectId, link);
            }
        };

        // Both queries read the whole #req_cover table with no placeholders, which is why the
        // arguments array is empty.
        String query = "select * from #req_cover";
        String countQuery = "select count(*) from #req_cover";
        // The row count is passed as the request size next to the query that produces the rows.
        long size = hpqcLinkTestCaseRequirementRepository.count(hpqcProjectId, countQuery);

        ExecuteRequest executeRequest = new ExecuteRequest<>()
                .setName("Import test case requirement links")
                .setHpqcProjectId(hpqcProjectId)
                .setQuery(query)
                .setArguments(new Object[0])
                .setTaskCreator(taskCreator)
                .setSize(size);

        hpqcLinkTestCaseRequirementRepository.queryAndExecuteAsync(executeRequest);
    }

    private Task importLinkTestCaseRequirementTask(final QTestConfig qTestConfig, final String hpqcProjectId,
                                                   final long projectId, final HpqcLinkTestCaseRequirement link) {
        return new Task() {

            @Override
            public String name() {
                // The name includes the link's string form to tell the tasks apart.
                return "Import link from test case to requirement " + link;
            }

            @Override
            public void execute() throws Exception {
                linkTestCaseRequirement(hpqcProjectId, link, qTestConfig, projectId);
            }
        };
    }

    private void linkTestCaseRequirement(String hpqcProjectId, HpqcLinkTestCaseRequirement link, QTestConfig qTestConfig, long projectId) throws Exception {
        // Both ids must have a mapping; a row whose requirement or test case was never imported is
        // skipped without error, e.g. rc_req_id 15 mapped to 2001 but rc_entity_id 40 unmapped
        // creates nothing.
        Long requirementId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "REQ", link.getRcReqId());
        Long testCaseId = mapHpqcQTestRepository.findQTestId(hpqcProjectId,  "TEST", link.getRcEntityId());

        if (requirementId != null && testCaseId != null) {
            // The link is made with qTest ids, the test case first and the requirement second.
            qTestProjectConnector.linkTestCaseRequirement(qTestConfig, projectId, testCaseId, requirementId);
        }
    }
}
