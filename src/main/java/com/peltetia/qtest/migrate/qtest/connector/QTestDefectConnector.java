/*
 * Sends defect requests to qTest. Each method builds one request for the project, logs it, passes
 * it with the config through the base class's prepareRequest, then calls the defect service and
 * returns its answer. Any exception from preparing or sending propagates to the caller.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import org.qas.qtest.api.internal.model.CreateObjectCommentRequest;
import org.qas.qtest.api.internal.model.ObjectType;
import org.qas.qtest.api.services.defect.DefectServiceAsync;
import org.qas.qtest.api.services.defect.model.CreateDefectRequest;
import org.qas.qtest.api.services.defect.model.Defect;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QTestDefectConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private DefectServiceAsync defectServiceAsync;

    /**
     * The returned defect carries the id assigned by qTest.
     */
    public Defect createDefect(QTestConfig qTestConfig, long projectId, Defect defect) throws Exception {
        CreateDefectRequest request = new CreateDefectRequest()
                .withProjectId(projectId)
                .withDefect(defect);
        LOG.info("Create defect: {}", request);
        // prepareRequest runs before the service call and gets the same request object that is
        // then sent.
        prepareRequest(qTestConfig, defectServiceAsync, request);
        return defectServiceAsync.createDefect(request);
    }

    /**
     * Adds a comment to an existing defect; the service returns the defect.
     */
    public Defect addComment(QTestConfig qTestConfig, long projectId, long defectId, String comment) throws Exception {
        // The comment is addressed by project, object type Defect and defect id. The defect must
        // already exist, for example the one whose id createDefect returned.
        CreateObjectCommentRequest request = new CreateObjectCommentRequest()
                .withProjectId(projectId)
                .withObjectType(ObjectType.Defect)
                .withObjectId(defectId)
                .withComment(comment);
        LOG.info("Adding comment to defect: {}", request);
        prepareRequest(qTestConfig, defectServiceAsync, request);
        return defectServiceAsync.addComment(request);
    }
}
