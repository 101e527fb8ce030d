package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcLinkRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRunStepRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestTestExecutionConnector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qas.qtest.api.services.execution.model.TestLog;
import org.qas.qtest.api.services.execution.model.TestStepLog;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Links the imported defects (mapped under "BUG") that HPQC LINK rows attach to a run or to one of
 * its steps, to the test log submitted for that run.
 */
@Service
public class ImportDefectLinkService {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private HpqcLinkRepository hpqcLinkRepository;

    @Autowired
    private HpqcRunStepRepository hpqcRunStepRepository;

    @Autowired
    private MapHpqcQTestRepository mappingRepository;

    @Autowired
    private QTestTestExecutionConnector testExecutionConnector;

    /**
     * Run defects go to the test log. Step defects go to the test step log of the same position
     * (the n-th HPQC step of the run is the step log of order n), or to the test log when the log
     * carries no such step log.
     */
    public void linkDefect(QTestConfig qTestConfig, ImportConfig mapping, DataObject run, Long testRunId, TestLog testLog) throws Exception {
        Integer runId = run.asInteger("rn_run_id");
        LOG.info("Link defects of RN_RUN_ID: {} to test log: {} of test run: {}", runId, testLog.getId(), testRunId);
        link(qTestConfig, mapping, "RUN", runId, testLog.getId(), true);

        Map<Integer, Long> stepLogIds = new HashMap<>();
        if (null != testLog.getTestStepLogs()) {
            for (TestStepLog stepLog : testLog.getTestStepLogs()) {
                stepLogIds.put(stepLog.getOrder(), stepLog.getId());
            }
        }
        List<DataObject> steps = hpqcRunStepRepository.findTestStepLogOfTestRun(mapping.getHpqcProjectId(), runId);
        for (int i = 0; i < steps.size(); i++) {
            Long stepLogId = stepLogIds.get(i + 1);
            link(qTestConfig, mapping, "STEP", steps.get(i).asInteger("st_id"),
                    null == stepLogId ? testLog.getId() : stepLogId, null == stepLogId);
        }
    }

    /**
     * Defects not imported are skipped.
     */
    private void link(QTestConfig qTestConfig, ImportConfig mapping, String entityType, Integer entityId, Long destId,
                      boolean linkToTestLog) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        for (DataObject link : hpqcLinkRepository.findByTestId(hpqcProjectId, entityType, entityId)) {
            Long defectId = mappingRepository.findQTestId(hpqcProjectId, "BUG", link.asInteger("ln_bug_id"));
            if (null != defectId) {
                testExecutionConnector.linkDefect(qTestConfig, mapping.getProjectId(), destId, defectId, linkToTestLog);
            }
        }
    }
}
