/*
 * Mutable description of one column: its table and column names, a user label, and a set of flag,
 * type and reference attributes. All of these are held as strings except the numeric id. A copy
 * constructor duplicates every string attribute but not sfId, so a copy starts with id 0 and takes
 * its own id through setSfId. toString shows only six of the eighteen fields.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

/**
 * Describes column
 */
public class HpqcField {
    /**
     * Primitive long id that defaults to 0 on a new instance. It is the one field the copy
     * constructor does not carry over.
     */
    private long sfId;
    private String sfTableName;
    private String sfColumnName;
    private String sfUserLabel;
    private String sfEditStyle;
    /**
     * The sfIs* flags are kept as raw strings, not booleans. Nothing in this class parses or
     * checks their values, so their meaning rests entirely on the stored text.
     */
    private String sfIsSystem;
    private String sfIsActive;
    private String sfIsVerify;
    /**
     * The root id is stored as a String, unlike the primitive long sfId.
     */
    private String sfRootId;
    private String sfIsByCode;
    private String sfIsRequired;
    private String sfUserColumnType;
    /**
     * Two type attributes are kept side by side, sfUserColumnType and sfColumnType. Both are
     * copied and both appear in toString.
     */
    private String sfColumnType;
    private String sfIsSearchable;
    private String sfIsMultivalue;
    /**
     * The three sfReference* fields form a group: a table name and two of its column names. Each
     * is copied independently and may be null on its own.
     */
    private String sfReferenceTable;
    private String sfReferenceIdColumn;
    private String sfReferenceNameColumn;

    /**
     * Leaves every String null and sfId at 0, for filling through the setters.
     */
    public HpqcField() {
    }

    /**
     * Copies the seventeen string attributes through the other instance's getters. Strings are
     * immutable, so sharing the references leaves the copy independent of later setter calls on
     * the source. sfId is not copied and stays 0, so two copies of one field compare equal on id
     * until one is set. A null other throws NullPointerException on the first getter call.
     */
    public HpqcField(HpqcField other) {
        this.sfTableName = other.getSfTableName();
        this.sfColumnName = other.getSfColumnName();
        this.sfUserLabel = other.getSfUserLabel();
        this.sfEditStyle = other.getSfEditStyle();
        this.sfIsSystem = other.getSfIsSystem();
        this.sfIsActive = other.getSfIsActive();
        this.sfIsVerify = other.getSfIsVerify();
        this.sfRootId = other.getSfRootId();
        this.sfIsByCode = other.getSfIsByCode();
        this.sfIsRequired = other.getSfIsRequired();
        this.sfUserColumnType = other.getSfUserColumnType();
        this.sfColumnType = other.getSfColumnType();
        this.sfIsSearchable = other.getSfIsSearchable();
        this.sfIsMultivalue = other.getSfIsMultivalue();
        this.sfReferenceTable = other.getSfReferenceTable();
        this.sfReferenceIdColumn = other.getSfReferenceIdColumn();
        this.sfReferenceNameColumn = other.getSfReferenceNameColumn();
    }

    /**
     * Prints only the table, label, column, both column types and the id, with string values
     * wrapped in single quotes. For example: HpqcField{sfTableName='REQ', sfUserLabel='Priority',
     * sfColumnName='RQ_1', sfUserColumnType='', sfColumnType='char', sfId=5}. A null string prints
     * as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HpqcField{");
        sb.append("sfTableName='").append(sfTableName).append('\'');
        sb.append(", sfUserLabel='").append(sfUserLabel).append('\'');
        sb.append(", sfColumnName='").append(sfColumnName).append('\'');
        sb.append(", sfUserColumnType='").append(sfUserColumnType).append('\'');
        sb.append(", sfColumnType='").append(sfColumnType).append('\'');
        sb.append(", sfId=").append(sfId);
        sb.append('}');
        return sb.toString();
    }

    public long getSfId() {
        return sfId;
    }

    public void setSfId(long sfId) {
        this.sfId = sfId;
    }

    public String getSfTableName() {
        return sfTableName;
    }

    public void setSfTableName(String sfTableName) {
        this.sfTableName = sfTableName;
    }

    public String getSfColumnName() {
        return sfColumnName;
    }

    public void setSfColumnName(String sfColumnName) {
        this.sfColumnName = sfColumnName;
    }

    public String getSfUserLabel() {
        return sfUserLabel;
    }

    public void setSfUserLabel(String sfUserLabel) {
        this.sfUserLabel = sfUserLabel;
    }

    public String getSfEditStyle() {
        return sfEditStyle;
    }

    public void setSfEditStyle(String sfEditStyle) {
        this.sfEditStyle = sfEditStyle;
    }

    public String getSfIsSystem() {
        return sfIsSystem;
    }

    public void setSfIsSystem(String sfIsSystem) {
        this.sfIsSystem = sfIsSystem;
    }

    public String getSfIsActive() {
        return sfIsActive;
    }

    public void setSfIsActive(String sfIsActive) {
        this.sfIsActive = sfIsActive;
    }

    public String getSfIsVerify() {
        return sfIsVerify;
    }

    public void setSfIsVerify(String sfIsVerify) {
        this.sfIsVerify = sfIsVerify;
    }

    public String getSfRootId() {
        return sfRootId;
    }

    public void setSfRootId(String sfRootId) {
        this.sfRootId = sfRootId;
    }

    public String getSfIsByCode() {
        return sfIsByCode;
    }

    public void setSfIsByCode(String sfIsByCode) {
        this.sfIsByCode = sfIsByCode;
    }

    public String getSfIsRequired() {
        return sfIsRequired;
    }

    public void setSfIsRequired(String sfIsRequired) {
        this.sfIsRequired = sfIsRequired;
    }

    public String getSfUserColumnType() {
        return sfUserColumnType;
    }

    public void setSfUserColumnType(String sfUserColumnType) {
        this.sfUserColumnType = sfUserColumnType;
    }

    public String getSfIsSearchable() {
        return sfIsSearchable;
    }

    public void setSfIsSearchable(String sfIsSearchable) {
        this.sfIsSearchable = sfIsSearchable;
    }

    public String getSfIsMultivalue() {
        return sfIsMultivalue;
    }

    public void setSfIsMultivalue(String sfIsMultivalue) {
        this.sfIsMultivalue = sfIsMultivalue;
    }

    public String getSfReferenceTable() {
        return sfReferenceTable;
    }

    public void setSfReferenceTable(String sfReferenceTable) {
        this.sfReferenceTable = sfReferenceTable;
    }

    public String getSfReferenceIdColumn() {
        return sfReferenceIdColumn;
    }

    public void setSfReferenceIdColumn(String sfReferenceIdColumn) {
        this.sfReferenceIdColumn = sfReferenceIdColumn;
    }

    public String getSfReferenceNameColumn() {
        return sfReferenceNameColumn;
    }

    public void setSfReferenceNameColumn(String sfReferenceNameColumn) {
        this.sfReferenceNameColumn = sfReferenceNameColumn;
    }

    public String getSfColumnType() {
        return sfColumnType;
    }

    public void setSfColumnType(String sfColumnType) {
        this.sfColumnType = sfColumnType;
    }
}
