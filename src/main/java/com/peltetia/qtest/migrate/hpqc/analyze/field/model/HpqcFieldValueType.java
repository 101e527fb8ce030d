/*
 * Enumerates field value types, each holding a lowercase token that matches compares against a raw
 * type string case-insensitively, so null gives false.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.model;

public enum HpqcFieldValueType {

    Number("number"),
    Date("date"),
    Char("char"),
    Float("float"),
    Memo("memo");

    private String type;

    HpqcFieldValueType(String type) {
        this.type = type;
    }

    public boolean matches(String type) {
        return this.type.equalsIgnoreCase(type);
    }
}
