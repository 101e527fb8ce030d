/*
 * Form-bound copy of one project's editable import settings. It holds the HPQC project id that
 * ties the entry to its stored ImportConfig, the qTest project name, and five flags. The flags
 * choose whether test cases, requirements, test runs, defects and attachments are imported. Spring
 * data binding fills it through the setters, and the controller copies it to and from
 * ImportSetting.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.dto;

/**
 * The editable part of one project's ImportSetting.
 */
public class ProjectSettingDto {

    /**
     * Key for reloading the stored ImportConfig on submit; if no result is stored under this id,
     * the controller skips the entry.
     */
    private String hpqcProjectId;

    private String projectName;

    private boolean includeTestCase;

    private boolean includeRequirement;

    private boolean includeTestRun;

    private boolean includeDefect;

    private boolean includeAttachment;

    public String getHpqcProjectId() {
        return hpqcProjectId;
    }

    public void setHpqcProjectId(String hpqcProjectId) {
        this.hpqcProjectId = hpqcProjectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public boolean isIncludeTestCase() {
        return includeTestCase;
    }

    public void setIncludeTestCase(boolean includeTestCase) {
        this.includeTestCase = includeTestCase;
    }

    public boolean isIncludeRequirement() {
        return includeRequirement;
    }

    public void setIncludeRequirement(boolean includeRequirement) {
        this.includeRequirement = includeRequirement;
    }

    public boolean isIncludeTestRun() {
        return includeTestRun;
    }

    public void setIncludeTestRun(boolean includeTestRun) {
        this.includeTestRun = includeTestRun;
    }

    public boolean isIncludeDefect() {
        return includeDefect;
    }

    public void setIncludeDefect(boolean includeDefect) {
        this.includeDefect = includeDefect;
    }

    public boolean isIncludeAttachment() {
        return includeAttachment;
    }

    public void setIncludeAttachment(boolean includeAttachment) {
        this.includeAttachment = includeAttachment;
    }
}
