/*
 * Prepares the qTest project's fields before artifacts are imported. It first loads the existing
 * qTest fields for seven object types, then runs one async task per QtestField stored for the HPQC
 * project; each task creates a custom field, capped per HPQC type and qTest project by
 * Constants.MAX_NUMBER_OF_CUSTOM_FIELDS, or binds to and optionally updates a matching system
 * field. Allowed-value pairs are saved in MapHpqcQTestRepository under an ALLOWED_VALUE subtype
 * keyed by the HPQC field id, and the updated test-run status field is registered in
 * QtestFieldStore. The field maps and counters are instance state that importFields resets before
 * submitting the tasks that read and change it.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicLongMap;
import com.peltetia.qtest.migrate.common.Constants;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTables;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;
import com.peltetia.qtest.migrate.qtest.artifact.provider.ArtifactFactory;
import com.peltetia.qtest.migrate.qtest.artifact.provider.RequirementProvider;
import com.peltetia.qtest.migrate.qtest.artifact.provider.TestRunProvider;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestProjectConnector;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.ObjectType;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class create custom fields and map system fields to qTest.
 */
@Service
public class ImportFieldService implements InitializingBean {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    private KeyValueRepository keyValueRepository;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private QTestProjectConnector projectConnector;

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    /**
     * Static map from HPQC table name to its counter, filled in afterPropertiesSet; getCounter
     * returns null for any type not registered there.
     */
    private static final Map<String, AtomicLongMap<Long>> COUNTER_MAP = new HashMap<>();
    /**
     * Each counter maps a qTest project id to the number of custom-field creation attempts for one
     * HPQC type; importFields resets the project's entry to 0.
     */
    private final AtomicLongMap<Long> testCaseCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> requirementCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> defectCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> releaseCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> buildCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> testSuiteCounter = AtomicLongMap.create();
    private final AtomicLongMap<Long> testRunCounter = AtomicLongMap.create();
    private final Map<String, Field> systemFieldMap = Maps.newConcurrentMap();
    /**
     * Its values are merged into the grouped result of importFields alongside the stored fields.
     */
    private final Map<String, QtestField> forcedFieldMap = Maps.newConcurrentMap();
    /**
     * qTest fields per object type, loaded by analyzeSystemFields and searched by makeField when
     * matching system fields.
     */
    private final Map<ObjectType, List<Field>> projectFields = Maps.newConcurrentMap();

    /**
     * Runs once after Spring injection and registers this instance's counters under the HPQC table
     * names used as QtestField types.
     */
    public void afterPropertiesSet() throws Exception{
        COUNTER_MAP.put("TEST",testCaseCounter);
        COUNTER_MAP.put("REQ",requirementCounter);
        COUNTER_MAP.put("BUG",defectCounter);
        COUNTER_MAP.put("RELEASES",releaseCounter);
        COUNTER_MAP.put("QPM_MILESTONES",buildCounter);
        COUNTER_MAP.put("CYCLE",testSuiteCounter);
        COUNTER_MAP.put("RUN",testRunCounter);
    }

    private AtomicLongMap<Long> getCounter(String hpqcType) {
        return COUNTER_MAP.get(hpqcType);
    }

    /**
     * This method create all custom field and map with system fields on qTest.
     *
     * @param qTestConfig the qTest config.
     * @param hpqcProjectId  HPQC project id.
     * @param projectId   qTest project id.
     * @return map of qTest field by HPQC object type.
     * @throws Exception an exception occurs.
     */
    public Map<String, List<QtestField>> importFields(final QTestConfig qTestConfig, final String hpqcProjectId, final long projectId) throws Exception {
        // The maps are cleared and reloaded so that matching only sees the fields of the qTest
        // project being imported.
        systemFieldMap.clear();
        projectFields.clear();
        forcedFieldMap.clear();
        analyzeSystemFields(qTestConfig, hpqcProjectId, projectId);

        // Starting every counter at 0 makes the custom-field cap apply per import of this qTest
        // project.
        testCaseCounter.put(projectId, 0L);
        requirementCounter.put(projectId, 0L);
        defectCounter.put(projectId, 0L);
        releaseCounter.put(projectId, 0L);
        buildCounter.put(projectId, 0L);
        testSuiteCounter.put(projectId, 0L);
        testRunCounter.put(projectId, 0L);

        // The field mappings stored earlier for this HPQC project; each one becomes one task, and
        // an empty result submits nothing.
        List<QtestField> fields = keyValueRepository.findValuesByType(QtestField.class, hpqcProjectId);
        if (CollectionUtils.isNotEmpty(fields)) {
            TaskCreator<QtestField> taskCreator = new TaskCreator<QtestField>() {
                @Override
                public Task create(QtestField qtestField) {
                    return makeFieldTask(qTestConfig, hpqcProjectId, projectId, qtestField);
                }
            };

            ExecuteRequest executeRequest = new ExecuteRequest<>()
                    .setName("Import custom fields")
                    .setHpqcProjectId(hpqcProjectId)
                    .setSize(fields.size())
                    .setTaskCreator(taskCreator);

            taskExecutorTemplate.executeAsync(executeRequest, fields);
        }

        // Stored fields and forcedFieldMap values are grouped into one map, with fields of the
        // same type appended to a shared list.
        Map<String, List<QtestField>> fieldsByType = new HashMap<>();
        groupByType(fields, fieldsByType);
        groupByType(forcedFieldMap.values(), fieldsByType);
        return fieldsByType;
    }

    /**
     * Keeps only fields whose qTest Field has a non-null id, i.e. ones already created or matched;
     * for example two "BUG" fields, one with id 12 and one without, yield {"BUG": [first field]}.
     */
    private void groupByType(Collection<QtestField> fields, Map<String, List<QtestField>> fieldsByType) {
        for (QtestField field : fields) {
            Field qTestField = field.getField();
            if (qTestField != null && qTestField.getId() != null) {
                String type = field.getType();
                List<QtestField> fieldsOfType = fieldsByType.get(type);
                if (fieldsOfType == null) {
                    fieldsOfType = new ArrayList<>();
                    fieldsByType.put(type, fieldsOfType);
                }
                fieldsOfType.add(field);
            }
        }
        LOG.info("Fields grouped by type {}", fieldsByType.keySet());
    }

    private Task makeFieldTask(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId, final QtestField qtestField) {
        return new Task() {

            @Override
            public String name() {
                return "Make qTest field from qc field: #" + qtestField.getHpqcField().getSfColumnName();
            }

            @Override
            public void execute() throws Exception {
                // Only fields flagged for mapping or for custom creation are processed; the rest
                // are logged and skipped.
                if (qtestField.isMappingField() || qtestField.isCreateCustomField()) {
                    makeField(qTestConfig, hpqcProjectId, projectId, qtestField);
                } else {
                    LOG.warn("Reject create field [{}] due to isMappingField={}, isCreateCustomField={}",
                            qtestField.getHpqcField().getSfColumnName(), qtestField.isMappingField(),
                            qtestField.isCreateCustomField());
                }
            }
        };
    }

    /**
     * This method add a field into qTest project or update system fields.
     *
     * @param qTestConfig  the qTest config.
     * @param hpqcProjectId   HPQC project id.
     * @param projectId    qTest project id.
     * @param qtestField The qTest field.
     */
    private Field makeField(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId, final QtestField qtestField) throws Exception {
        String hpqcObjectType = qtestField.getType();
        // ArtifactFactory turns the HPQC type into the qTest ObjectType; the counter is null for
        // types absent from COUNTER_MAP.
        ObjectType type = ArtifactFactory.getType(hpqcObjectType);
        AtomicLongMap<Long> counter = getCounter(hpqcObjectType);
        if (qtestField.isCreateCustomField()) {
            // The counter is incremented before the comparison, so each attempt uses a slot even
            // when rejected: with a maximum of N, the Nth attempt sees N <= N and creates, and the
            // N+1th is refused. A null counter is refused as well.
            if (null != counter && counter.incrementAndGet(projectId) <= Constants.MAX_NUMBER_OF_CUSTOM_FIELDS) {
                return createCustomField(qTestConfig, hpqcProjectId, projectId, qtestField, type);
            }
            LOG.warn("Reject create custom field for type:{}, max exceed field could be created", type);
            return null;
        }

        // A FieldSetting found by type and label identifies a qTest system field; with no setting
        // the method falls through to custom creation.
        FieldSetting setting = ArtifactFactory.getFieldSetting(type, qtestField.getField().getLabel());
        List<Field> fields = projectFields.get(type);
        // For requirements, the first field RequirementProvider accepts as the target-release
        // field is saved under "REQ_REL" and "#field"; this repeats for each requirement field
        // processed.
        if (ObjectType.Requirement.equals(type)) {
            for (Field f : fields) {
                if (RequirementProvider.isTartgetReleaseField(type, f)) {
                    mapHpqcQTestRepository.save(hpqcProjectId, "REQ_REL", "#field", f.getId());
                    break;
                }
            }
        }
        if (setting != null) {
            Field field = null;
            // Case-insensitive match of the setting's origin name against each field's original
            // name; the first match wins and field stays null when none matches.
            for (Field f : fields) {
                if (setting.getOriginName().equalsIgnoreCase(FieldSetting.getOriginalName(f))) {
                    field = f;
                    break;
                }
            }
            // With the update flag the system field is rewritten with HPQC values; otherwise the
            // qTest field is only bound, leaving qtestField unchanged when no match was found.
            if (setting.isUpdateSystemField()) {
                return updateSystemField(qTestConfig, hpqcProjectId, projectId, qtestField, type, field);
            } else {
                if (field != null) {
                    qtestField.setField(field);
                }

                return field;
            }
        }

        // Fields that match no system setting are created as custom fields under the same per-type
        // cap.
        if (counter.incrementAndGet(projectId) <= Constants.MAX_NUMBER_OF_CUSTOM_FIELDS) {
            return createCustomField(qTestConfig, hpqcProjectId, projectId, qtestField, type);
        }

        return null;
    }

    /**
     * Create a custom field on qTest.
     *
     * @param qTestConfig  the qTest config.
     * @param hpqcProjectId   HPQC project id.
     * @param projectId    qTest project id.
     * @param qtestField   qTest field to creation.
     * @param objectType   type of field to create.
     * @return result field.
     * @throws Exception an Exception occurs.
     */
    private Field createCustomField(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId,
                                    final QtestField qtestField, ObjectType objectType) throws Exception {
        // The created field takes the HPQC user label as its qTest label.
        qtestField.getField().setLabel(qtestField.getHpqcField().getSfUserLabel());
        Field result = projectConnector.createCustomField(qTestConfig, projectId, qtestField.getField(), objectType);

        List<AllowedValue> hpqcAllowedValues = qtestField.getField().getAllowedValues();
        List<AllowedValue> allowedValueList = result.getAllowedValues();
        // Allowed values are paired by position, the i-th value returned by qTest with the i-th
        // HPQC value, e.g. HPQC ["Low", "High"] and qTest values [101, 102] save "Low"->101 and
        // "High"->102. The step is skipped when the attribute type, used as a regex, matches
        // "UserList".
        if (hpqcAllowedValues != null && !hpqcAllowedValues.isEmpty() && !"UserList".matches(qtestField.getField().getAttributeType())) {
            LOG.info("Map HPQC and qTest's allow values {} {}", hpqcAllowedValues, allowedValueList);

            for (int index = 0; index < allowedValueList.size(); index++) {
                // The subtype combines "ALLOWED_VALUE" with the HPQC field's sfId, so each field's
                // value mappings are kept apart.
                mapHpqcQTestRepository.save(hpqcProjectId, HpqcTables.createSubType("ALLOWED_VALUE", Long.valueOf(qtestField.getHpqcField().getSfId())),
                        hpqcAllowedValues.get(index).getLabel(),
                        allowedValueList.get(index).getValue());
            }

            result.setAllowedValues(allowedValueList);
        }
        // Storing the created field, which carries its new id, is what lets groupByType include
        // this field.
        qtestField.setField(result);
        return qtestField.getField();
    }

    /**
     * This method analyze fields of qTest project.
     *
     * @param qTestConfig the qTest config.
     * @param hpqcProjectId  HPQC project id.
     * @param projectId   qTest project id.
     * @throws Exception an Exception occurs.
     */
    private void analyzeSystemFields(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId) throws Exception {
        // QtestFieldStore is cleared before the fields are reloaded, so registrations from an
        // earlier import are dropped.
        QtestFieldStore.clear();
        // One connector call per object type; each list replaces the previous entry for that type
        // in projectFields.
        List<Field> fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.Release);
        projectFields.put(ObjectType.Release, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.Build);
        projectFields.put(ObjectType.Build, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.TestCase);
        projectFields.put(ObjectType.TestCase, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.Requirement);
        projectFields.put(ObjectType.Requirement, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.Defect);
        projectFields.put(ObjectType.Defect, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.TestSuite);
        projectFields.put(ObjectType.TestSuite, fields);
        fields = projectConnector.getFields(qTestConfig, projectId, ObjectType.TestRun);
        projectFields.put(ObjectType.TestRun, fields);
    }

    /**
     * Update a system field.
     *
     * @param qTestConfig  qTest config.
     * @param hpqcProjectId   HPQC project id .
     * @param projectId    qTest project id.
     * @param qtestField   qTest field.
     * @param objectType   object type of the field.
     * @param systemField  system field to update.
     * @return field updated.
     * @throws Exception an Exception occurs.
     */
    private Field updateSystemField(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId,
                                    final QtestField qtestField, ObjectType objectType, final Field systemField) throws Exception {
        String columnName = qtestField.getHpqcField().getSfColumnName();
        LOG.info("Update system field: {}", columnName);

        if (systemField != null) {
            // Null HPQC values are treated as empty, in which case the system field keeps its own
            // allowed values and no value mappings are saved.
            List<AllowedValue> qcAllowedValues = qtestField.getAllowedValues();
            if (qcAllowedValues == null) {
                qcAllowedValues = Collections.emptyList();
            }

            // For rn_status, each HPQC label is translated by QtestFieldStore.testRunStatusMap to
            // a qTest label; when the system field has that label, the HPQC value takes its color
            // and value and its order is raised by one. For example, if "Passed" maps to a qTest
            // status with value 601, the HPQC entry's value becomes 601.
            boolean isTestRunStatus = objectType == ObjectType.TestRun && "rn_status".equalsIgnoreCase(columnName);
            if (isTestRunStatus) {
                Map<String, AllowedValue> qTestValueMap = new HashMap<>();
                for (AllowedValue av : systemField.getAllowedValues()) {
                    qTestValueMap.put(av.getLabel(), av);
                }
                for (AllowedValue av : qcAllowedValues) {
                    String statusValue = QtestFieldStore.testRunStatusMap(av.getLabel());
                    if (qTestValueMap.containsKey(statusValue)) {
                        av.setProperty("color", qTestValueMap.get(statusValue).getProperty("color"));
                        av.setValue(qTestValueMap.get(statusValue).getValue());
                        av.setOrder(av.getOrder() + 1);

                    }
                }
            }

            // The HPQC values replace the system field's allowed values before it is sent for
            // update.
            if (CollectionUtils.isNotEmpty(qcAllowedValues)) {
                qtestField.getField().setAllowedValues(qcAllowedValues);
                systemField.setAllowedValues(qcAllowedValues);
            }

            Field result = projectConnector.updateSystemField(qTestConfig, projectId, systemField, objectType);

            if (CollectionUtils.isNotEmpty(qcAllowedValues)) {
                List<AllowedValue> qTestAllowedValues = result.getAllowedValues();
                // Only active returned values are mapped, each to the first HPQC value with
                // exactly the same label; the HPQC key is extValue when present, otherwise the
                // label, so label "High" with extValue "3-High" saves "3-High" -> qTest value.
                for (AllowedValue allowedValue : qTestAllowedValues) {
                    if (!allowedValue.isActive()) {
                        continue;
                    }
                    for (AllowedValue av : qcAllowedValues) {
                        if (allowedValue.getLabel().equals(av.getLabel())) {
                            String hpqcUsedValue = av.getExtValue() != null ? av.getExtValue() : av.getLabel();
                            mapHpqcQTestRepository.save(hpqcProjectId, HpqcTables.createSubType("ALLOWED_VALUE", Long.valueOf(qtestField.getHpqcField().getSfId())), hpqcUsedValue,
                                    allowedValue.getValue());
                            break;
                        }
                    }
                }
                result.setAllowedValues(qTestAllowedValues);
            }
            if (isTestRunStatus) {
                // The updated status field is registered under TestRunProvider.STATUS's origin
                // name for this HPQC project.
                QtestFieldStore.add(ObjectType.TestRun, hpqcProjectId, TestRunProvider.STATUS.getOriginName(), result);
            }
            qtestField.setField(result);
            return result;
        }

        // Reached only when no system field matched, so null is returned and qtestField is
        // unchanged.
        return systemField;
    }
}
