/*
 * Names six column types: Int, Short, Varchar, Clob, Timestamp and Blob.
 */
package com.peltetia.qtest.migrate.hpqc.parser.model;

public enum HpqcColumnType {
    Int,
    Short,
    Varchar,
    Clob,
    Timestamp,
    Blob
}
