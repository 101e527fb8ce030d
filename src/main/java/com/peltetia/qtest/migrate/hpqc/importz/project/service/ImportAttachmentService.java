package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportSetting;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcCrosRef;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcCrosRefRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.hpqc.parser.service.AttachmentParser;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestProjectConnector;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.qas.qtest.api.services.attachment.model.AttachmentType;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Uploads the files of HPQC CROS_REF rows to the qTest objects their entities were imported as.
 */
@Service
public class ImportAttachmentService {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * The qTest attachment type per HPQC entity. The entity is also the type its objects are mapped
     * under; run steps are mapped to their test log.
     */
    private static final Map<String, AttachmentType> ATTACHMENT_TYPES = new HashMap<>();

    static {
        ATTACHMENT_TYPES.put("TEST", AttachmentType.TESTCASE);
        ATTACHMENT_TYPES.put("DESSTEPS", AttachmentType.TESTSTEP);
        ATTACHMENT_TYPES.put("REQ", AttachmentType.REQUIREMENT);
        ATTACHMENT_TYPES.put("BUG", AttachmentType.DEFECT);
        ATTACHMENT_TYPES.put("RUN", AttachmentType.TESTLOG);
        ATTACHMENT_TYPES.put("STEP", AttachmentType.TESTLOG);
        ATTACHMENT_TYPES.put("RELEASES", AttachmentType.RELEASE);
        ATTACHMENT_TYPES.put("QPM_MILESTONES", AttachmentType.BUILD);
    }

    @Autowired
    private HpqcCrosRefRepository hpqcCrosRefRepository;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private AttachmentParser attachmentParser;

    @Autowired
    private QTestProjectConnector qTestProjectConnector;

    public void importAttachments(final QTestConfig qTestConfig, final ImportConfig mapping) {
        String hpqcProjectId = mapping.getHpqcProjectId();
        TaskCreator<HpqcCrosRef> taskCreator = new TaskCreator<HpqcCrosRef>() {
            @Override
            public Task create(HpqcCrosRef crosRef) {
                return importAttachmentTask(qTestConfig, mapping, crosRef);
            }
        };

        String query = "select * from #cros_ref order by cr_ref_id";
        String countQuery = "select count(*) from #cros_ref";
        long size = hpqcCrosRefRepository.count(hpqcProjectId, countQuery);
        ExecuteRequest executeRequest = new ExecuteRequest<>()
                .setName("Import attachments")
                .setHpqcProjectId(hpqcProjectId)
                .setQuery(query)
                .setArguments(new Object[0])
                .setTaskCreator(taskCreator)
                .setSize(size);

        hpqcCrosRefRepository.queryAndExecuteAsync(executeRequest);
    }

    private Task importAttachmentTask(final QTestConfig qTestConfig, final ImportConfig mapping, final HpqcCrosRef crosRef) {
        return new Task() {
            @Override
            public String name() {
                return "Import attachment " + crosRef;
            }

            @Override
            public void execute() throws Exception {
                importAttachment(qTestConfig, mapping, crosRef);
            }
        };
    }

    /**
     * Defect files follow the defect option, all others the attachment option. A row is skipped
     * when its entity has no qTest attachment type, its object was not imported, or its file is
     * missing or over the size limit. The file is read from the extract path at srpfPath, or at
     * crReference when that is empty, and uploaded under its name without the entity prefix.
     */
    private void importAttachment(QTestConfig qTestConfig, ImportConfig mapping, HpqcCrosRef crosRef) throws Exception {
        ImportSetting importSetting = mapping.getImportSetting();
        String entity = crosRef.getCrEntity();
        boolean included = "BUG".equals(entity) ? importSetting.isIncludeDefect() : importSetting.isIncludeAttachment();
        AttachmentType type = ATTACHMENT_TYPES.get(entity);
        if (!included || null == type) {
            LOG.info("Skip attachment of {}, included: {}", entity, included);
            return;
        }
        Long objectId = mapHpqcQTestRepository.findQTestId(mapping.getHpqcProjectId(), entity, crosRef.getCr_key_1());
        if (null == objectId) {
            LOG.warn("Skip attachment, {} #{} was not imported", entity, crosRef.getCr_key_1());
            return;
        }

        String path = StringUtils.hasText(crosRef.getSrpfPath()) ? crosRef.getSrpfPath() : crosRef.getCrReference();
        String fileName = crosRef.getFileName();
        try (InputStream content = attachmentParser.getContent(mapping.getHpqcProject().getExtractPath(), path)) {
            if (null == content) {
                LOG.warn("Skip attachment, file {} not found or too large", path);
                return;
            }
            qTestProjectConnector.attach(qTestConfig, mapping.getProjectId(), type, objectId, fileName,
                    attachmentParser.getContentType(fileName), content);
        }
    }
}
