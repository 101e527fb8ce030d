package com.peltetia.qtest.migrate.hpqc.analyze.project.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Form of the analyze projects page: the exported files the user ticked.
 */
public class ProjectImportDto {

    private List<String> files = new ArrayList<>();

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        return "ProjectImportDto{files=" + files + '}';
    }
}
