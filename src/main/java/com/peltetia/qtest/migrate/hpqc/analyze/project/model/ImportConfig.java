/*
 * Bundles one HPQC project, its import settings, the converted qTest fields and the HPQC users
 * into a JSON model. Both lists start empty, and setUserList rebuilds the users from plain names.
 * getProjectId and getHpqcProjectId are kept out of JSON and read through the nested objects,
 * returning 0 or null when a part is missing.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;

import java.util.ArrayList;
import java.util.List;

import org.qas.api.JsonModel;

@JsonModel
public class ImportConfig {

    private HpqcProject hpqcProject;

    private ImportSetting importSetting;

    @JsonProperty("fields")
    private List<QtestField> fields = new ArrayList<>();
    @JsonProperty("users")
    private List<HpqcUser> users = new ArrayList<>();

    public ImportSetting getImportSetting() {
        return importSetting;
    }

    public void setImportSetting(ImportSetting importSetting) {
        this.importSetting = importSetting;
    }

    public HpqcProject getHpqcProject() {
        return hpqcProject;
    }

    public void setHpqcProject(HpqcProject hpqcProject) {
        this.hpqcProject = hpqcProject;
    }

    public List<QtestField> getFields() {
        return fields;
    }

    public void setFields(List<QtestField> fields) {
        this.fields = fields;
    }

    public List<HpqcUser> getUsers() {
        return users;
    }

    public void setUsers(List<HpqcUser> users) {
        this.users = users;
    }

    public void setUserList(List<String> userList) {
        // This replaces any existing users instead of adding to them. Duplicate names are kept,
        // and a null userList fails at the loop.
        users = new ArrayList<>();
        for (String u : userList) {
            users.add(new HpqcUser().setName(u));
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImportConfig{");
        sb.append(hpqcProject);
        sb.append(",").append(importSetting);
        // Only the user count is printed, keeping log lines short for large user lists.
        sb.append(", users=").append(users != null ? users.size() : 0);
        sb.append('}');
        return sb.toString();
    }

    @JsonIgnore
    public long getProjectId() {
        // Returns 0 when there are no settings or no target project, so callers get a number
        // instead of a null check.
        if (importSetting == null) {
            return 0L;
        }
        if (importSetting.getProject() == null) {
            return 0L;
        }
        return importSetting.getProject().getId();
    }

    @JsonIgnore
    public String getHpqcProjectId() {
        // Returns null when no HPQC project is set.
        if (null == hpqcProject) {
            return null;
        }
        return hpqcProject.getId();
    }

}
