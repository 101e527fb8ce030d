/*
 * Assigns sequential string ids to HPQC project records and stores and reads those records through
 * the key-value repository. The counter is reset to 0 at startup and again on every
 * BeforeAnalyzeEvent, so each analysis run numbers its projects "0", "1" and so on, in the order
 * createHpqcProject is called.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.hpqc.analyze.project.event.BeforeAnalyzeEvent;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.HpqcProject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class HpqcProjectService implements ApplicationListener<BeforeAnalyzeEvent> {
    @Autowired
    private KeyValueRepository keyValueRepository;
    /**
     * An atomic counter keeps ids distinct even if executor threads create projects concurrently.
     */
    private AtomicInteger sequence = new AtomicInteger();

    @PostConstruct
    public void postConstruct() {
        resetSequence();
    }

    private void resetSequence() {
        sequence.set(0);
    }

    private String getId() {
        // getAndIncrement returns the value before the increment, so the first id after a reset is
        // "0".
        int id = sequence.getAndIncrement();
        return Integer.toString(id);
    }

    public HpqcProject createHpqcProject(String filePath, String extractPath) throws JsonProcessingException {
        String id = getId();
        HpqcProject hpqcProject = new HpqcProject();
        hpqcProject.setFilePath(filePath);
        hpqcProject.setExtractPath(extractPath);
        hpqcProject.setId(id);
        // The project is saved under its id, which is the key findById later uses.
        keyValueRepository.saveValue(hpqcProject, id);
        return hpqcProject;
    }

    public List<HpqcProject> findAll() throws IOException {
        return keyValueRepository.findValuesByType(HpqcProject.class);
    }

    public HpqcProject findById(String id) throws IOException {
        return keyValueRepository.findObjectById(id, HpqcProject.class);
    }

    @Override
    public void onApplicationEvent(BeforeAnalyzeEvent event) {
        resetSequence();
    }

}
