/*
 * Carries the result of converting one source field into a qTest field, together with flags and
 * data used when the mapping is reviewed and saved. Several setters return this so that calls can
 * be chained. The derived getters read the qTest Field and look up a FieldSetting through
 * ArtifactFactory, keyed by the type string and the source field. The Jackson annotations expose
 * the label, the value labels and the map-other-field flag as JSON properties, and keep
 * hasQtestField and getAllowedValues out of the JSON.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.field.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.peltetia.qtest.migrate.common.model.HasId;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.qtest.artifact.model.FieldSetting;
import com.peltetia.qtest.migrate.qtest.artifact.provider.ArtifactFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.internal.model.AllowedValue;
import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;

public class QtestField extends HasId {

    /**
     * hpqc type
     */
    private String type;
    /**
     * Source field this entry was converted from; it is passed with type to
     * ArtifactFactory.getFieldSetting in hasQtestField and isAllowMapOtherField.
     */
    private HpqcField hpqcField;
    /**
     * qtest field
     */
    private Field field;

    /**
     * qtest artifact type
     */
    private String qTestArtifactType;
    /**
     * The service sets this to true exactly when no FieldSetting exists for the type and source
     * field.
     */
    private boolean createCustomField = false;
    private boolean mappingField = true;
    private List<DataType> allowedDataTypes;
    /**
     * When set and its label differs from the label of field, getAllowedValues takes its values
     * from this field instead.
     */
    private Field originQtestField;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("QtestField{");
        sb.append("type='").append(type).append('\'');
        sb.append(", hpqcField=").append(hpqcField);
        sb.append(", field=").append(field);
        sb.append(", qTestArtifactType='").append(qTestArtifactType).append('\'');
        sb.append(", createCustomField=").append(createCustomField);
        sb.append(", mappingField=").append(mappingField);
        sb.append(", allowedDataTypes=").append(allowedDataTypes);
        sb.append(", originQtestField=").append(originQtestField);
        sb.append('}');
        return sb.toString();
    }

    public HpqcField getHpqcField() {
        return hpqcField;
    }

    public void setHpqcField(HpqcField hpqcField) {
        this.hpqcField = hpqcField;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getqTestArtifactType() {
        return qTestArtifactType;
    }

    public QtestField setqTestArtifactType(String qTestArtifact) {
        this.qTestArtifactType = qTestArtifact;
        return this;
    }

    public boolean isCreateCustomField() {
        return createCustomField;
    }

    public QtestField setCreateCustomField(boolean createCustomField) {
        this.createCustomField = createCustomField;
        return this;
    }

    public List<DataType> getAllowedDataTypes() {
        return allowedDataTypes;
    }

    public QtestField setAllowedDataTypes(List<DataType> allowedDataTypes) {
        this.allowedDataTypes = allowedDataTypes;
        return this;
    }

    public boolean isMappingField() {
        return mappingField;
    }

    public QtestField setMappingField(boolean mappingField) {
        this.mappingField = mappingField;
        return this;
    }

    public Field getOriginQtestField() {
        return originQtestField;
    }

    public QtestField setOriginQtestField(Field originQtestField) {
        this.originQtestField = originQtestField;
        return this;
    }

    /**
     * Serialized as qtestFieldName; it is null when no qTest field is set.
     */
    @JsonGetter("qtestFieldName")
    public String getQtestFieldName() {
        if (null == field) {
            return null;
        }
        return field.getLabel();
    }

    @JsonIgnore
    public boolean hasQtestField() {
        if (null == field) {
            return false;
        }
        // A non-null field is not enough: the result is true only when a FieldSetting exists for
        // this type and source field and that setting has a label.
        final FieldSetting fieldSetting = ArtifactFactory.getFieldSetting(type, hpqcField);
        return null != fieldSetting && fieldSetting.getLabel() != null;
    }

    @JsonIgnore
    public List<AllowedValue> getAllowedValues() {
        // Field is dereferenced in both branches, so it must be set before calling; it is needed
        // even when originQtestField is null.
        if (null != originQtestField
                && !Objects.equals(this.field.getLabel(), originQtestField.getLabel())) {
            // As a side effect, the origin's allowed values are assigned onto field, so later
            // reads of field return them too.
            this.field.setAllowedValues(originQtestField.getAllowedValues());
            return originQtestField.getAllowedValues();
        } else {
            return this.field.getAllowedValues();
        }
    }

    @JsonGetter("hpqcFieldValues")
    public List<String> getHpqcFieldValues() {
        final List<AllowedValue> allowedValues = getAllowedValues();

        // Null or empty allowed values give an immutable empty list.
        if (CollectionUtils.isEmpty(allowedValues)) {
            return Collections.emptyList();
        }

        final List<String> res = new ArrayList<>();
        for (final AllowedValue allowedValue : allowedValues) {
            // Only the labels are kept, in the order the allowed values are listed.
            res.add(allowedValue.getLabel());
        }

        return res;
    }

    @JsonGetter
    public boolean isAllowMapOtherField() {
        final FieldSetting fieldSetting = ArtifactFactory.getFieldSetting(type, hpqcField);
        // With no FieldSetting for this type and field, mapping to another field is allowed by
        // default.
        return null == fieldSetting ? true : fieldSetting.isAllowMapOtherField();
    }
}
