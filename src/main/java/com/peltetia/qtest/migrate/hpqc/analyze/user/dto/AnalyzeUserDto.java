package com.peltetia.qtest.migrate.hpqc.analyze.user.dto;

/**
 * Form of the analyze users page: the users file, relative to the HPQC location.
 */
public class AnalyzeUserDto {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "AnalyzeUserDto{fileName='" + fileName + "'}";
    }
}
