/*
 * Wraps the qTest requirement and artifact-link services so callers can create a requirement under
 * a parent, comment on it and link it to a release. Each method builds one request from its
 * arguments and logs it. It then runs the inherited prepareRequest, which sets the endpoint and
 * credentials from the given QTestConfig, and makes one service call whose result it returns. The
 * injected services are shared beans, so prepareRequest runs before every call to send each
 * request to the server of its own config.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.Arrays;
import java.util.List;

import org.qas.qtest.api.internal.model.CreateObjectCommentRequest;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.link.ArtifactLinkService;
import org.qas.qtest.api.services.link.model.ArtifactLink;
import org.qas.qtest.api.services.link.model.CreateArtifactLinkRequest;
import org.qas.qtest.api.services.requirement.RequirementServiceAsync;
import org.qas.qtest.api.services.requirement.model.CreateRequirementRequest;
import org.qas.qtest.api.services.requirement.model.Requirement;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * QTest Requirement 的调用接口
 */
@Service
public class QTestRequirementConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Requirement service used for both creating requirements and adding comments; prepareRequest
     * sets its endpoint before each use.
     */
    @Autowired
    private RequirementServiceAsync requirementServiceAsync;

    /**
     * Link service used only by createArtifactLink to tie a requirement to a release.
     */
    @Autowired
    private ArtifactLinkService artifactLinkService;


    /**
     * 在qTest中创建Requirement
     *
     * @param qTestConfig qtest相关的配置文件
     * @param projectId   qtest的项目id
     * @param requirement 需要创建的requirement
     */
    public Requirement createRequirement(QTestConfig qTestConfig,
                                         long projectId,
                                         Requirement requirement,
                                         Long parentId) throws Exception {

        // parentId goes into the request unchanged and is not checked here, so choosing the parent
        // node is up to the caller.
        CreateRequirementRequest createRequirementRequest = new CreateRequirementRequest()
                .withRequirement(requirement).withProjectId(projectId).withParentId(parentId);
        LOG.info("Create requirement: {}", createRequirementRequest);
        // This must run before the service call: it points the shared service at the config's
        // server URL and attaches credentials built from the config's login token.
        prepareRequest(qTestConfig, requirementServiceAsync, createRequirementRequest);
        return requirementServiceAsync.createRequirement(createRequirementRequest);
    }

    /**
     * Attaches a comment to an existing requirement through the generic object-comment request,
     * tagged with the Requirement object type; the service returns a Requirement.
     */
    public Requirement addComment(QTestConfig qTestConfig, long projectId, long requirementId, String comment) throws Exception {
        CreateObjectCommentRequest commentRequest = new CreateObjectCommentRequest()
                .withProjectId(projectId)
                .withObjectType(ObjectType.Requirement)
                .withObjectId(requirementId)
                .withComment(comment);

        LOG.info("Adding comment to requirement: {}", commentRequest);
        prepareRequest(qTestConfig, requirementServiceAsync, commentRequest);
        return requirementServiceAsync.addComment(commentRequest);
    }

    /**
     * Links one requirement to one release. The requirement is the source side, sent as a
     * one-element id list, and the release is the destination; the service returns the resulting
     * links as a list.
     */
    public List<ArtifactLink> createArtifactLink(QTestConfig qTestConfig, long projectId, long releaseId, long requirementId) throws Exception {
        CreateArtifactLinkRequest request = new CreateArtifactLinkRequest()
                .setProjectId(projectId)
                .setSourceObjectType(ObjectType.Requirement)
                .setDestObjectType(ObjectType.Release)
                .setSourceArtifactIds(Arrays.asList(requirementId))
                .setDestArtifactId(releaseId);
        LOG.info("Create artifact link: {}", request);
        prepareRequest(qTestConfig, artifactLinkService, request);
        return artifactLinkService.link(request);
    }
}
