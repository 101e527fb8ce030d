package com.peltetia.qtest.migrate.hpqc.importz.project.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Form of the import projects page: one entry per analysed project.
 */
public class ImportProjectDto {

    private List<ProjectSettingDto> projects = new ArrayList<>();

    public List<ProjectSettingDto> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectSettingDto> projects) {
        this.projects = projects;
    }
}
