/*
 * Stores arbitrary objects as JSON text in the qtest_key_value table. Each row is keyed by the
 * object's id, a type equal to its fully qualified class name, and a project string. The empty
 * string marks values that belong to no project. Reads select rows by type, id and project, then
 * deserialize each row's JSON back into the requested class. The save helpers delete matching rows
 * before inserting, which keeps at most one row per id or per type in a project.
 */
package com.peltetia.qtest.migrate.common.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peltetia.qtest.migrate.common.model.HasId;
import com.peltetia.qtest.migrate.common.model.KeyValue;
import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class KeyValueRepository extends  JdbcCrudRepository<KeyValue> {
    private static final Logger log = LogUtil.getLogger();

    @Override
    protected String getTableName() {
        return "qtest_key_value";
    }

    @Override
    protected BeanPropertyRowMapper<KeyValue> getRowMapper() {
        return new BeanPropertyRowMapper(KeyValue.class);
    }

    public KeyValue saveValue(HasId o, String project) throws JsonProcessingException {
        KeyValue data = buildData(o, project);
        return save(data);
    }

    /**
     * Stores the value under the empty project, the same marker deleteProjectValues keeps.
     */
    public KeyValue saveValue(HasId o ) throws JsonProcessingException {
        return saveValue(o, "");
    }


    private KeyValue buildData(HasId o, String project) throws JsonProcessingException {
        String json = serializeValue(o);
        String type = getType(o.getClass());
        KeyValue data = new KeyValue();
        data.setValue(json);
        data.setType(type);
        data.setProject(project);
        data.setId(o.getId());
        return data;
    }

    private String serializeValue(HasId o) throws JsonProcessingException {
        return JsonUtils.toJson(o);
    }

    /**
     * A null argument serializes as an empty JSON object, "{}".
     */
    public String serializeObjectValue(Object o) throws JsonProcessingException {
        return null == o ? "{}" : JsonUtils.toJson(o);
    }

    /**
     * Matches the type in every project, including the empty one.
     */
    public <T> void deleteByType(Class<T> clazz) {
        String query = "DELETE FROM " + getTableName() + " kv WHERE kv.type = ?";
        Object[] arguments = new Object[]{getType(clazz)};
        jdbcTemplate.update(query, arguments);
    }

    public <T> void deleteByType(Class<T> clazz, String project) {
        String query = "DELETE FROM " + getTableName() + " kv WHERE kv.type = ? AND kv.project = ?";
        Object[] arguments = new Object[]{getType(clazz), project};
        jdbcTemplate.update(query, arguments);
    }

    public void deleteById(String id, String project) {
        String query = "DELETE FROM " + getTableName() + " kv WHERE kv.id = ? AND kv.project = ?";
        Object[] arguments = new Object[]{id, project};
        jdbcTemplate.update(query, arguments);
    }

    public <T> List<T> findValuesByType(Class<T> clazz, String project) throws IOException {
        String query = "select * from " + getTableName() + " kv where kv.type = ? and kv.project = ?";
        Object[] arguments = new Object[]{getType(clazz), project};
        return  findValues(clazz, query, arguments);
    }

    public <T> List<T> findValuesByType(Class<T> clazz) throws IOException {
        String query = "select * from " + getTableName() + " kv where kv.type = ?";
        Object[] arguments = new Object[]{getType(clazz)};
        return  findValues(clazz, query, arguments);
    }

    /**
     * Matches only on id, so rows with that id in every project get the new JSON.
     */
    public <T extends HasId> void updateValue(T value) throws JsonProcessingException {
        String json = serializeValue(value);
        String query = "UPDATE " + getTableName() + " SET value = ? WHERE id = ?";
        Object[] arguments = new Object[]{json, value.getId()};
        jdbcTemplate.update(query, arguments);
    }

    /**
     * Rows come back in database order, since the query has no ORDER BY. A row whose JSON fails to
     * parse aborts the whole call with an IOException.
     */
    private <T> List<T> findValues(Class<T> clazz, String query, Object[] arguments) throws IOException {
        List<KeyValue> items = jdbcTemplate.query(query, arguments, rowMapper);

        List<T> values = new ArrayList<>();
        for (KeyValue item : items) {
            T value = getValue(item, clazz);
            values.add(value);
        }
        return values;
    }

    /**
     * The stored type is the runtime class name. Rows saved under a class that is later renamed or
     * moved no longer match by type.
     */
    public String getType(Class<?> clazz) {
        return clazz.getName();
    }

    /**
     * Returns the first row found, or null when there are none; more rows of the type are ignored.
     */
    public <T> T findSingleValueByType(Class<T> clazz, String project) throws IOException {
        List<T> values = findValuesByType(clazz, project);
        return getSingleValue(values);
    }

    private <T> T getSingleValue(List<T> values) {
        return null != values && !values.isEmpty() ? values.iterator().next() : null;
    }

    private <T> T getValue(KeyValue data, Class<T> clazz) throws IOException {
        String value = data.getValue();
        return JsonUtils.fromJson(value, clazz);
    }

    /**
     * Deleting the id within the project first means the insert leaves a single row for that id
     * there.
     */
    public void saveUniqueIdValue(String project, HasId value) throws JsonProcessingException {
        deleteById(value.getId(), project);
        saveValue(value, project);
    }


    /**
     * Deletes by the runtime class of value, so a subclass instance replaces only rows of that
     * subclass. The result is one row per type per project.
     */
    public void saveSingleValue(HasId value, String project) throws JsonProcessingException {
        Class<? extends HasId> clazz = value.getClass();
        deleteByType(clazz, project);
        saveValue(value, project);
    }

    public <T extends  HasId> T findValueById(String id, Class<T> clazz) throws IOException {
        return findObjectById(id, clazz);
    }

    /**
     * Uses the inherited findById, which ignores project and takes the first row with the id.
     */
    public <T> T findObjectById(String id, Class<T> clazz) throws IOException {
        KeyValue kv = findById(id);
        return null == kv ? null : getValue(kv, clazz);
    }

    public <T> T findObjectById(String project, String id, Class<T> clazz) throws IOException {
        String query = "SELECT * FROM " + getTableName() + " kv WHERE kv.id=? AND kv.project=?";
        List<KeyValue> items = jdbcTemplate.query(query, new Object[]{id, project}, getRowMapper());
        KeyValue result = null != items && !items.isEmpty() ? items.iterator().next() : null;
        return null == result ? null : getValue(result, clazz);
    }

    /**
     * Keeps rows saved with the empty project. A NULL project compares as unknown in SQL, so such
     * rows are kept too.
     */
    public void deleteProjectValues() {
        log.info("Delete project values");
        String query = "DELETE FROM " + getTableName() + " kv WHERE kv.project <> ''";
        jdbcTemplate.update(query);
    }

    public void deleteProjectValuesByType(Class<?> clazz) {
        String query = "DELETE FROM " + getTableName() + " kv WHERE kv.type = ? AND kv.project <> ''";
        Object[] arguments = new Object[]{getType(clazz)};
        jdbcTemplate.update(query, arguments);
    }
}
