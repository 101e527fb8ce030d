package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.HpqcFieldEditStyle;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcTables;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestLoginConnector;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.qas.api.internal.util.Dates;
import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.FieldValue;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Base of the importers that turn the rows of one HPQC table into qTest objects, one task per row.
 * Subclasses name the table, the query and how one row becomes a qTest object; each created object
 * is mapped under the table name and the row's HPQC id.
 *
 * @param <T> the qTest object created from a row.
 */
public abstract class ImportObjectService<T> {

    private static final Logger LOG = LogUtil.getLogger();

    @Autowired
    protected AppConfig appConfig;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private QTestLoginConnector qTestLoginConnector;

    /**
     * Server and qTest user of each failed login, shared by all importers, so a user who cannot
     * log in is tried once.
     */
    private static final Set<String> FAILED_LOGINS = ConcurrentHashMap.newKeySet();

    public void importObjects(QTestConfig qTestConfig, ImportConfig mapping, List<QtestField> fields) throws Exception {
        LOG.info("{} of project {}, fields: {}", getTaskName(), mapping.getHpqcProjectId(), fields == null ? 0 : fields.size());
        onImportObjects(qTestConfig, mapping, fields);
    }

    /**
     * Runs getQuery and creates one task per row; the count query sizes the request.
     */
    protected void onImportObjects(final QTestConfig qTestConfig, final ImportConfig mapping, final List<QtestField> fields) throws Exception {
        String hpqcProjectId = mapping.getHpqcProjectId();
        TaskCreator<DataObject> taskCreator = new TaskCreator<DataObject>() {
            @Override
            public Task create(DataObject dataObject) {
                return createImportObjectTask(qTestConfig, mapping, dataObject, fields);
            }
        };
        HpqcJdbcCrudRepository<DataObject> repository = getRepository();
        ExecuteRequest executeRequest = new ExecuteRequest<DataObject>(getTaskName())
                .setHpqcProjectId(hpqcProjectId)
                .setQuery(getQuery())
                .setArguments(getArguments())
                .setTaskCreator(taskCreator)
                .setSize(repository.count(hpqcProjectId, getCountQuery(), getArguments()));
        onQueryAndExecute(repository, executeRequest);
    }

    /**
     * Rows run one after another unless a subclass runs them on the pool.
     */
    protected void onQueryAndExecute(HpqcJdbcCrudRepository repository, ExecuteRequest executeRequest) {
        repository.queryAndExecuteSync(executeRequest);
    }

    /**
     * The object created for the row is mapped under getTableName and the row's HPQC id. A null
     * object (skipped or failed row) maps nothing.
     */
    protected Task createImportObjectTask(final QTestConfig qTestConfig, final ImportConfig mapping, final DataObject dataObject,
                                          final List<QtestField> fields) {
        return new Task() {
            @Override
            public String name() {
                return getImportObjectTaskName(dataObject);
            }

            @Override
            public void execute() throws Exception {
                int objectId = getHpqcObjectId(dataObject);
                T object = createObject(qTestConfig, mapping, dataObject, objectId, fields, getComment(dataObject));
                if (null != object) {
                    mapHpqcQTestRepository.save(mapping.getHpqcProjectId(), getTableName(), objectId, getQtestObjectId(object));
                }
            }
        };
    }

    /**
     * One value per mapped field whose row value is set and translates to qTest. Always a new,
     * modifiable list, empty when fields is null.
     */
    protected List<FieldValue> getFieldValues(String hpqcProjectId, DataObject dataObject, List<QtestField> fields) throws Exception {
        List<FieldValue> fieldValues = new ArrayList<>();
        if (null == fields) {
            return fieldValues;
        }
        for (QtestField qtestField : fields) {
            Field field = qtestField.getField();
            Object value = dataObject.get(qtestField.getHpqcField().getSfColumnName());
            if ((!qtestField.isMappingField() && !qtestField.isCreateCustomField()) || null == field || null == field.getId() || null == value) {
                continue;
            }
            String qTestValue = toQTestValue(hpqcProjectId, field, qtestField.getHpqcField(), value);
            if (null != qTestValue) {
                fieldValues.add(new FieldValue(field.getId(), qTestValue));
            }
        }
        return fieldValues;
    }

    /**
     * Mapped values become qTest ids, several as "[1,2]" for multiple fields (HPQC separates them by
     * ';'); null when none is mapped. Dates become ISO-8601 text, editor text keeps its basic HTML
     * and other text loses it.
     */
    private String toQTestValue(String hpqcProjectId, Field field, HpqcField hpqcField, Object value) throws Exception {
        DataType dataType = field.getDataType();
        String mapObjectType = getMapObjectType(field, hpqcField, dataType);
        if (null != mapObjectType) {
            List<String> ids = new ArrayList<>();
            for (String item : value.toString().split(";")) {
                Long qTestId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, mapObjectType, item.trim());
                if (null != qTestId) {
                    ids.add(qTestId.toString());
                }
            }
            if (ids.isEmpty()) {
                return null;
            }
            boolean multiple = DataType.Checklist.equals(dataType) || Boolean.TRUE.equals(field.isMultiple());
            return multiple ? "[" + StringUtils.collectionToCommaDelimitedString(ids) + "]" : ids.get(0);
        }
        if (value instanceof Date) {
            return Dates.getInstance().formatAlternateIso8601Date((Date) value);
        }
        if (DataType.Editor.equals(dataType)) {
            return Strings.body(value.toString());
        }
        return value instanceof String ? Strings.html2Text((String) value) : value.toString();
    }

    /**
     * The map type that translates the HPQC value of this field to a qTest id: USERS for users,
     * RELEASES for releases, the field's ALLOWED_VALUE sub-type for lists; null for values sent as
     * they are.
     */
    protected String getMapObjectType(Field qTestField, HpqcField field, DataType dataType) {
        if (HpqcFieldEditStyle.UserCombo.matches(field.getSfEditStyle()) || DataType.UserList.equals(dataType)) {
            return HpqcTables.USERS;
        }
        if (HpqcFieldEditStyle.ReleaseSingleTreeCombo.matches(field.getSfEditStyle())) {
            return HpqcTables.RELEASES;
        }
        if (DataType.List.equals(dataType) || DataType.Checklist.equals(dataType)) {
            return HpqcTables.createSubType(HpqcTables.ALLOWED_VALUE, Long.valueOf(field.getSfId()));
        }
        return null;
    }

    /**
     * A config that logs in as the qTest user (the email) the HPQC user was imported as, with the
     * password of the given config. The given config when the user was not imported or cannot log
     * in.
     */
    protected QTestConfig resolveQTestConfig(String hpqcUserName, QTestConfig qTestConfig) throws Exception {
        String email = StringUtils.hasText(hpqcUserName) ? mapHpqcQTestRepository.findUserEmail(hpqcUserName.toLowerCase()) : null;
        if (!StringUtils.hasText(email)) {
            return qTestConfig;
        }
        QTestConfig userConfig = new QTestConfig().setServerUrl(qTestConfig.getServerUrl())
                .setUsername(email).setPassword(qTestConfig.getPassword());
        String key = userConfig.getServerUrl() + "#" + email;
        if (!FAILED_LOGINS.contains(key)) {
            try {
                qTestLoginConnector.getAuthenticationToken(userConfig);
                return userConfig;
            } catch (Exception e) {
                LOG.warn("Cannot log in as {} for HPQC user {}, use {}", email, hpqcUserName, qTestConfig, e);
                FAILED_LOGINS.add(key);
            }
        }
        return qTestConfig;
    }

    protected String formatTaskName(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * The row's comment, posted to the created object; null for tables without one.
     */
    protected String getComment(DataObject dataObject) {
        return null;
    }

    protected abstract String getImportObjectTaskName(DataObject dataObject);

    protected abstract String getTableName();

    protected abstract String getTaskName();

    protected abstract String getQuery();

    protected abstract String getCountQuery();

    protected abstract Object[] getArguments();

    protected abstract HpqcJdbcCrudRepository<DataObject> getRepository();

    /**
     * Creates the qTest object of one row; null creates and maps nothing.
     */
    protected abstract T createObject(QTestConfig qTestConfig, ImportConfig mapping, DataObject dataObject, int objectId,
                                      List<QtestField> fields, String comment) throws Exception;

    protected abstract int getHpqcObjectId(DataObject dataObject);

    protected abstract long getQtestObjectId(T object);
}
