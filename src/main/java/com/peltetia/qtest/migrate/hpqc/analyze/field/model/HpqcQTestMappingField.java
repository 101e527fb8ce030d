/*
 * Holds one mapping from a source type and field to a qTest field name, with plain accessors and a
 * labelled toString built on the inherited helper.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.model;

import com.peltetia.qtest.migrate.common.model.HasId;

public class HpqcQTestMappingField extends HasId {

    private String hpqcType;

    private String hpqcField;

    private String qTestField;

    /**
     * Leaves all three fields null and sets no id.
     */
    public HpqcQTestMappingField() {

    }

    public HpqcQTestMappingField(String hpqcType, String hpqcField, String qTestField) {
        this.hpqcType = hpqcType;
        this.hpqcField = hpqcField;
        this.qTestField = qTestField;

        // The id joins type and qTest field with a hash, so type X and field Y give X#Y; the
        // source field is not part of it, and later setter calls leave the id unchanged.
        setId(hpqcType + "#" + qTestField);
    }

    public String getHpqcType() {
        return hpqcType;
    }

    public void setHpqcType(String hpqcType) {
        this.hpqcType = hpqcType;
    }

    public String getHpqcField() {
        return hpqcField;
    }

    public void setHpqcField(String hpqcField) {
        this.hpqcField = hpqcField;
    }

    public String getqTestField() {
        return qTestField;
    }

    public void setqTestField(String qTestField) {
        this.qTestField = qTestField;
    }

    @Override
    public String toString() {
        return this.toStringHelper()
                .add("qTestField", qTestField)
                .add("hpqcField", hpqcField)
                .add("hpqcType", hpqcType)
                .toString();
    }
}
