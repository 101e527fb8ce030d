package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peltetia.qtest.migrate.common.Constants;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.hpqc.common.model.MapHpqcQTest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Maps HPQC ids to the qTest ids they were imported as, per HPQC project and type. Users are
 * mapped once for all projects (no project).
 */
@Repository
public class MapHpqcQTestRepository {

    private static final String USER_EMAIL = "USER_EMAIL";

    private static final String QTEST = "QTEST_";

    @Autowired
    private KeyValueRepository keyValueRepository;

    public void save(String hpqcProjectId, String type, Object hpqcId, long qtestId) throws JsonProcessingException {
        save(hpqcProjectId, buildId(type, hpqcId), qtestId, null);
    }

    public void save(String type, Object hpqcId, long qtestId) throws JsonProcessingException {
        save(Constants.NO_PROJECT, type, hpqcId, qtestId);
    }

    /**
     * Null when the HPQC object has not been imported.
     */
    public Long findQTestId(String hpqcProjectId, String type, Object hpqcId) throws IOException {
        MapHpqcQTest map = find(hpqcProjectId, buildId(type, hpqcId));
        return null == map ? null : map.getQtestId();
    }

    public Long findQTestId(String type, Object hpqcId) throws IOException {
        return findQTestId(Constants.NO_PROJECT, type, hpqcId);
    }

    /**
     * Keeps the qTest object itself, under its qTest id, for later imports of the same project.
     */
    public void saveQtest(String hpqcProjectId, String type, long qtestId, Object qtestObject) throws JsonProcessingException {
        save(hpqcProjectId, buildId(QTEST + type, qtestId), qtestId, JsonUtils.toJson(qtestObject));
    }

    /**
     * The qTest object kept by saveQtest, or null.
     */
    public <T> T findQTest(String hpqcProjectId, String type, long qtestId, Class<T> clazz) throws IOException {
        MapHpqcQTest map = find(hpqcProjectId, buildId(QTEST + type, qtestId));
        return null == map ? null : JsonUtils.fromJson(map.getData(), clazz);
    }

    public void saveToUserEmailMap(String userName, String email) throws JsonProcessingException {
        save(Constants.NO_PROJECT, buildId(USER_EMAIL, userName), 0, email);
    }

    /**
     * The email of an HPQC user name (lower-cased when saved), or null.
     */
    public String findUserEmail(String userName) throws IOException {
        MapHpqcQTest map = find(Constants.NO_PROJECT, buildId(USER_EMAIL, userName));
        return null == map ? null : map.getData();
    }

    private void save(String hpqcProjectId, String id, long qtestId, String data) throws JsonProcessingException {
        MapHpqcQTest map = new MapHpqcQTest().setData(data);
        map.setId(id);
        map.setQtestId(qtestId);
        keyValueRepository.saveUniqueIdValue(hpqcProjectId, map);
    }

    private MapHpqcQTest find(String hpqcProjectId, String id) throws IOException {
        return keyValueRepository.findObjectById(hpqcProjectId, id, MapHpqcQTest.class);
    }

    private String buildId(String type, Object hpqcId) {
        return type + "#" + hpqcId;
    }
}
