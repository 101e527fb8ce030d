/*
 * Converts each system field of a project into a stored QtestField and serves the stored results
 * back for review and saving. convert counts the rows, then hands a query and a per-row task
 * factory to the field repository, which runs the tasks. Each task offers an active field to the
 * converters, takes the first that accepts it, wraps the resulting Field with its artifact type
 * and custom-field flag, and saves it under the project id. The schema version is read once per
 * convert call and passed to every converter.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.HpqcUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.field.service.converter.HpqcFieldToQtestFieldConverter;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.HpqcProject;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcFieldRepository;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcSchema;
import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;
import com.peltetia.qtest.migrate.qtest.artifact.provider.ArtifactFactory;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.ObjectType;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HpqcFieldService {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private KeyValueRepository keyValueRepository;

    @Autowired
    private HpqcFieldRepository hpqcFieldRepository;

    @Autowired
    private Collection<HpqcFieldToQtestFieldConverter> converters;

    public void convert(final HpqcProject hpqcProject) throws Exception {
        final String hpqcProjectId = hpqcProject.getId();
        // Resolved once here, before the request is built, and captured by every task the creator
        // builds.
        final String qcVersion = getQcVersion(hpqcProjectId);

        final TaskCreator<HpqcField> taskCreator = new TaskCreator<HpqcField>() {
            @Override
            public Task create(HpqcField input) {
                LOG.info("Convert hpqc field: {}", input);
                return buildConvertFieldTask(hpqcProjectId, qcVersion, input);
            }
        };

        final String query = "select * from #system_field f";
        final String countQuery = "select count(*) from #system_field f";
        // The count is taken up front and passed as the request size, separately from the row
        // query.
        final long size = hpqcFieldRepository.count(hpqcProjectId, countQuery);

        final ExecuteRequest executeRequest = new ExecuteRequest<HpqcField>()
                .setName("Convert HPQC fields to qTest fields")
                .setHpqcProjectId(hpqcProject.getId())
                .setQuery(query)
                .setTaskCreator(taskCreator).setSize(size);

        hpqcFieldRepository.queryAndExecuteAsync(executeRequest);
    }

    public HpqcSchema getSchema(String hpqcProjectId) throws IOException {
        // The schema is looked up by the project id with the schema suffix added by
        // Strings.buildIdWithSuffix.
        return keyValueRepository.findObjectById(Strings.buildIdWithSuffix(hpqcProjectId, "schema"), HpqcSchema.class);
    }

    private String getQcVersion(String hpqcProjectId) throws Exception {
        final HpqcSchema schema = getSchema(hpqcProjectId);
        if (schema == null) {
            // With no stored schema, version 11.0 is assumed.
            return "11.0";
        }
        return schema.getVersion();
    }

    private Task buildConvertFieldTask(final String hpqcProjectId, final String version, final HpqcField hpqcField) {
        return new Task() {

            // The name is fixed when the task is built, from the string form the field has at that
            // moment.
            private final String TASK_NAME = "Convert HPQC field " + hpqcField;

            @Override
            public String name() {
                return TASK_NAME;
            }

            @Override
            public void execute() throws Exception {
                convertField(hpqcProjectId, version, hpqcField);
            }
        };
    }

    private void convertField(final String hpqcProjectId, final String version, final HpqcField hpqcField) throws JsonProcessingException {
        LOG.info("Convert field {}", hpqcField);

        Field field = null;
        // Inactive fields skip the converters entirely, so field stays null and nothing is saved
        // for them.
        if (HpqcUtils.toBoolean(hpqcField.getSfIsActive())) {
            for (HpqcFieldToQtestFieldConverter converter : converters) {
                if (converter.canConvert(hpqcField)) {
                    LOG.info("Found converter {}", converter);
                    field = converter.convert(hpqcProjectId, version, hpqcField);
                    // The search stops at the first match; later converters are not consulted even
                    // if the chosen one returns null.
                    break;
                }
            }
        } else {
            LOG.info("Inactive field {}", hpqcField);
        }

        // A null here covers an inactive field, a field no converter accepts, and a converter that
        // returned null.
        if (field == null) {
            LOG.warn("Cannot convert HPQC field {}", hpqcField);
        } else {
            LOG.info("Convert HPQC to qTest field, HPQC={}, qTest={}", hpqcField, field);
            QtestField qTestField = buildField(hpqcField, field);
            keyValueRepository.saveValue(qTestField, hpqcProjectId);
        }
    }

    private QtestField buildField(HpqcField hpqcField, Field field) {
        // The table name serves as the type key for both the artifact-type lookup and the
        // field-setting lookup.
        final String type = hpqcField.getSfTableName();

        final QtestField qTestField = new QtestField();
        qTestField.setField(field);
        qTestField.setType(type);
        qTestField.setHpqcField(hpqcField);

        final ObjectType objectType = ArtifactFactory.getType(type);
        // An unrecognized table name leaves qTestArtifactType null instead of failing.
        if (null != objectType) {
            final String artifactType = objectType.name();
            qTestField.setqTestArtifactType(artifactType);
        }

        final FieldSetting fieldSetting = ArtifactFactory.getFieldSetting(hpqcField.getSfTableName(), hpqcField);

        // The field is flagged for custom creation exactly when no FieldSetting is found for its
        // table and field.
        qTestField.setCreateCustomField(null == fieldSetting);

        return qTestField;
    }

    public List<QtestField> loadResult(String hpqcProjectId) throws IOException {
        return keyValueRepository.findValuesByType(QtestField.class, hpqcProjectId);
    }

    public List<QtestField> saveFieldMappings(List<QtestField> qtestFields) throws JsonProcessingException {
        for (QtestField qtestField : qtestFields) {
            // Each entry is updated separately, in list order, and the same list is returned.
            keyValueRepository.updateValue(qtestField);
        }
        return qtestFields;
    }

    public List<DataType> getAllowedDataTypes(HpqcField hpqcField) {
        // Uses the same first-match rule as convertField but does not check whether the field is
        // active; when no converter accepts the field, the result is an empty list.
        for (HpqcFieldToQtestFieldConverter converter : converters) {
            if (converter.canConvert(hpqcField)) {
                return converter.allowedDataTypes(hpqcField);
            }
        }
        return Collections.emptyList();
    }
}
