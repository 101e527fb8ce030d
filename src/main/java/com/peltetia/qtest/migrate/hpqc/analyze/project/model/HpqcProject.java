/*
 * An HPQC project known by its id, holding the path of its archive file and the path it is
 * extracted to. The file name and the project name are both worked out from the file path.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.peltetia.qtest.migrate.common.model.HasId;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * fileName and name are written to JSON through their getters but have no setters, so ignoring
 * unknown properties lets that JSON be read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpqcProject extends HasId {

    private String filePath;
    private String extractPath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExtractPath() {
        return extractPath;
    }

    public void setExtractPath(String extractPath) {
        this.extractPath = extractPath;
    }

    public String getFileName() {
        // A null or empty path gives "" instead of calling FilenameUtils.
        return StringUtils.isEmpty(filePath) ? "" : FilenameUtils.getName(filePath);
    }

    public String getName() {
        final String fileName = getFileName();
        if (StringUtils.isEmpty(fileName)) {
            return "";
        } else {
            // Drops the last four characters, which is a three-letter extension plus its dot. For
            // example, "/data/Demo.zip" gives file name "Demo.zip" and name "Demo".
            return fileName.substring(0, fileName.length() - 4);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HpqcProject{");
        sb.append("id='").append(getId()).append('\'');
        sb.append(", fileName='").append(getFileName()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
