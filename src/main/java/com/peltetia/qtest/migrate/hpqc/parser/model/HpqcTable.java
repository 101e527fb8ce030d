package com.peltetia.qtest.migrate.hpqc.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An exported HPQC table: its name and its columns in the order the data file holds them.
 */
public class HpqcTable {

    private String name;

    private List<HpqcColumn> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public HpqcTable setName(String name) {
        this.name = name;
        return this;
    }

    public List<HpqcColumn> getColumns() {
        return columns;
    }

    public HpqcTable setColumns(List<HpqcColumn> columns) {
        this.columns = columns;
        return this;
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
