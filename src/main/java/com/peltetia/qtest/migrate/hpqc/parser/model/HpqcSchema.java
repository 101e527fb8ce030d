package com.peltetia.qtest.migrate.hpqc.parser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.peltetia.qtest.migrate.common.model.HasId;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema file of an exported project: the QC version and its tables. It is stored under the
 * id "&lt;projectId&gt;_schema".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpqcSchema extends HasId {

    private String version;

    private List<HpqcTable> tables = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public HpqcSchema setVersion(String version) {
        this.version = version;
        return this;
    }

    public List<HpqcTable> getTables() {
        return tables;
    }

    public HpqcSchema setTables(List<HpqcTable> tables) {
        this.tables = tables;
        return this;
    }

    /**
     * The table of this name, ignoring case, or null.
     */
    public HpqcTable findTable(String name) {
        for (HpqcTable table : tables) {
            if (table.getName().equalsIgnoreCase(name)) {
                return table;
            }
        }
        return null;
    }
}
