/*
 * Enumerates the known field edit styles, each holding its own name as a string, and tests a raw
 * edit-style string against one of them while ignoring letter case.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.model;

public enum HpqcFieldEditStyle {

    DateCombo("DateCombo"),
    ListCombo("ListCombo"),
    ReleaseSingleTreeCombo("ReleaseSingleTreeCombo"),
    ReleaseCycleSingleTreeCombo("ReleaseCycleSingleTreeCombo"),
    ReqTypeCombo("ReqTypeCombo"),
    TreeCombo("TreeCombo"),
    UserCombo("UserCombo");

    private final String style;

    HpqcFieldEditStyle(String style) {
        this.style = style;
    }

    /**
     * A null argument gives false.
     */
    public boolean matches(String editStyle) {
        return style.equalsIgnoreCase(editStyle);
    }
}
