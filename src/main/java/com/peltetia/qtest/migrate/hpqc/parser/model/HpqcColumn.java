/*
 * Holds a column's name, type and size; each setter returns the column itself, so a column can be
 * built in one chained expression.
 */
package com.peltetia.qtest.migrate.hpqc.parser.model;

/**
 * One column of an exported HPQC table, as the schema file lists it.
 */
public class HpqcColumn {

    private String columnName;

    private HpqcColumnType columnType;

    private int columnSize;

    public String getColumnName() {
        return columnName;
    }

    public HpqcColumn setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    public HpqcColumnType getColumnType() {
        return columnType;
    }

    public HpqcColumn setColumnType(HpqcColumnType columnType) {
        this.columnType = columnType;
        return this;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public HpqcColumn setColumnSize(int columnSize) {
        this.columnSize = columnSize;
        return this;
    }

    @Override
    public String toString() {
        // Prints like a column definition: name rel_name and size 255 give "rel_name TYPE(255)",
        // where TYPE is the column type's own text.
        return columnName + " " + columnType + "(" + columnSize + ")";
    }
}
