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
        MapHpqcQTest map = new MapHpqcQTest();
        map.setId(buildId(type, hpqcId));
        map.setQtestId(qtestId);
        keyValueRepository.saveUniqueIdValue(hpqcProjectId, map);
    }

    public void save(String type, Object hpqcId, long qtestId) throws JsonProcessingException {
        save(Constants.NO_PROJECT, type, hpqcId, qtestId);
    }

    /**
     * Null when the HPQC object has not been imported.
     */
    public Long findQTestId(String hpqcProjectId, String type, Object hpqcId) throws IOException {
        MapHpqcQTest map = keyValueRepository.findObjectById(hpqcProjectId, buildId(type, hpqcId), MapHpqcQTest.class);
        return null == map ? null : map.getQtestId();
    }

    public Long findQTestId(String type, Object hpqcId) throws IOException {
        return findQTestId(Constants.NO_PROJECT, type, hpqcId);
    }

    /**
     * Keeps the qTest object itself, under its qTest id, for later imports of the same project.
     */
    public void saveQtest(String hpqcProjectId, String type, long qtestId, Object qtestObject) throws JsonProcessingException {
        MapHpqcQTest map = new MapHpqcQTest().setData(JsonUtils.toJson(qtestObject));
        map.setId(buildId(QTEST + type, qtestId));
        map.setQtestId(qtestId);
        keyValueRepository.saveUniqueIdValue(hpqcProjectId, map);
    }

    /**
     * The qTest object kept by saveQtest, or null.
     */
    public <T> T findQTest(String hpqcProjectId, String type, long qtestId, Class<T> clazz) throws IOException {
        MapHpqcQTest map = keyValueRepository.findObjectById(hpqcProjectId, buildId(QTEST + type, qtestId), MapHpqcQTest.class);
        return null == map ? null : JsonUtils.fromJson(map.getData(), clazz);
    }

    public void saveToUserEmailMap(String userName, String email) throws JsonProcessingException {
        MapHpqcQTest map = new MapHpqcQTest().setData(email);
        map.setId(buildId(USER_EMAIL, userName));
        keyValueRepository.saveUniqueIdValue(Constants.NO_PROJECT, map);
    }

    /**
     * The email of an HPQC user name (lower-cased when saved), or null.
     */
    public String findUserEmail(String userName) throws IOException {
        MapHpqcQTest map = keyValueRepository.findObjectById(Constants.NO_PROJECT, buildId(USER_EMAIL, userName),
                MapHpqcQTest.class);
        return null == map ? null : map.getData();
    }

    private String buildId(String type, Object hpqcId) {
        return type + "#" + hpqcId;
    }
}
