/*
 * Wraps the qTest project, link and attachment services. Each method builds one request, logs it,
 * passes it with the config to the base class's prepareRequest, and then makes a single service
 * call whose answer it returns. Project, field and module calls go to the project service,
 * linkTestCaseRequirement to the link service, and attach to the attachment service. No state is
 * kept between calls, and any exception from preparing or sending propagates to the caller.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.attachment.AttachmentServiceAsync;
import org.qas.qtest.api.services.attachment.model.Attachment;
import org.qas.qtest.api.services.attachment.model.AttachmentRequest;
import org.qas.qtest.api.services.attachment.model.AttachmentType;
import org.qas.qtest.api.services.link.ArtifactLinkService;
import org.qas.qtest.api.services.link.model.ArtifactLink;
import org.qas.qtest.api.services.link.model.CreateArtifactLinkRequest;
import org.qas.qtest.api.services.project.ProjectServiceAsync;
import org.qas.qtest.api.services.project.model.CreateCustomFieldRequest;
import org.qas.qtest.api.services.project.model.CreateModuleRequest;
import org.qas.qtest.api.services.project.model.CreateProjectRequest;
import org.qas.qtest.api.services.project.model.GetFieldsRequest;
import org.qas.qtest.api.services.project.model.Module;
import org.qas.qtest.api.services.project.model.Project;
import org.qas.qtest.api.services.project.model.UpdateSystemFieldRequest;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * qTest project calls: the project itself, its fields, modules, links and attachments.
 */
@Service
public class QTestProjectConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private ProjectServiceAsync projectServiceAsync;

    @Autowired
    private ArtifactLinkService artifactLinkService;

    @Autowired
    private AttachmentServiceAsync attachmentServiceAsync;

    /**
     * The returned project carries the id and web URL assigned by qTest.
     */
    public Project createProject(QTestConfig qTestConfig, Project project) throws Exception {
        CreateProjectRequest request = new CreateProjectRequest().withProject(project);
        LOG.info("Create project: {}", request);
        // prepareRequest runs after the log line and before the call, on the very request object
        // that is then sent.
        prepareRequest(qTestConfig, projectServiceAsync, request);
        return projectServiceAsync.createProject(request);
    }

    /**
     * Active fields of one object type in the project.
     */
    public List<Field> getFields(QTestConfig qTestConfig, Long projectId, ObjectType objectType) throws Exception {
        GetFieldsRequest request = new GetFieldsRequest()
                .withProjectId(projectId)
                .withObjectType(objectType);
        LOG.info("Get fields: {}", request);
        prepareRequest(qTestConfig, projectServiceAsync, request);
        return projectServiceAsync.getFields(request);
    }

    /**
     * Creates a new field, so unlike updateSystemField it sends no field id.
     */
    public Field createCustomField(QTestConfig qTestConfig, Long projectId, Field field, ObjectType objectType) throws Exception {
        CreateCustomFieldRequest request = new CreateCustomFieldRequest()
                .withProjectId(projectId)
                .withFieldType(objectType)
                .withField(field);
        LOG.info("Create custom field: {}", request);
        prepareRequest(qTestConfig, projectServiceAsync, request);
        return projectServiceAsync.createCustomField(request);
    }

    /**
     * The field to update is named by the field's own id, so it must be a field read from qTest.
     */
    public Field updateSystemField(QTestConfig qTestConfig, Long projectId, Field field, ObjectType objectType) throws Exception {
        UpdateSystemFieldRequest request = new UpdateSystemFieldRequest()
                .withProjectId(projectId)
                .withObjectType(objectType)
                .withFieldId(field.getId())
                .withField(field);
        LOG.info("Update system field: {}", request);
        prepareRequest(qTestConfig, projectServiceAsync, request);
        return projectServiceAsync.updateSystemField(request);
    }

    /**
     * The module is created under its own parent id; a parent id of 0 (or none) puts it at the
     * project root.
     */
    public Module createModule(QTestConfig qTestConfig, long projectId, Module module) throws Exception {
        CreateModuleRequest request = new CreateModuleRequest()
                .withProjectId(projectId)
                .withModule(module);
        // Both checks are needed. The null check avoids unboxing a missing id, and the sign check
        // leaves 0 (the root marker) and negative values unset. For example, parent 7 is sent,
        // while parent 0 or null is not.
        if (null != module.getParentId() && module.getParentId() > 0) {
            request.setParentId(module.getParentId());
        }
        LOG.info("Create module: {}", request);
        prepareRequest(qTestConfig, projectServiceAsync, request);
        return projectServiceAsync.createModule(request);
    }

    /**
     * Links one test case to one requirement: the test case is the source and the requirement the
     * destination.
     */
    public List<ArtifactLink> linkTestCaseRequirement(QTestConfig qTestConfig, long projectId, Long testCaseId, Long requirementId) throws Exception {
        // The source side takes a list, here holding only this one test case; qTest answers with a
        // list of links.
        CreateArtifactLinkRequest request = new CreateArtifactLinkRequest()
                .setProjectId(projectId)
                .setSourceObjectType(ObjectType.TestCase)
                .setDestObjectType(ObjectType.Requirement)
                .setSourceArtifactIds(Arrays.asList(testCaseId))
                .setDestArtifactId(requirementId);
        LOG.info("Link test case to requirement: {}", request);
        prepareRequest(qTestConfig, artifactLinkService, request);
        return artifactLinkService.link(request);
    }

    /**
     * Uploads a file to the qTest object of the given type and id.
     */
    public Attachment attach(QTestConfig qTestConfig, long projectId, AttachmentType type, long objectId,
                             String fileName, String contentType, InputStream content) throws Exception {
        // The stream is handed to the request as it is; this method neither reads nor closes it.
        AttachmentRequest request = new AttachmentRequest()
                .withProjectId(projectId)
                .withType(type)
                .withTypeId(objectId)
                .withFileName(fileName)
                .withContentType(contentType)
                .withContent(content);
        LOG.info("Attach file: {}", request);
        prepareRequest(qTestConfig, attachmentServiceAsync, request);
        return attachmentServiceAsync.attach(request);
    }
}
