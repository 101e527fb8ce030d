package com.peltetia.qtest.migrate.hpqc.config.service;

import com.peltetia.qtest.migrate.common.util.FileUtil;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Where the exported HPQC project files and the users file are found.
 */
@Service
public class HpqcConfigService {

    private static final String QC_FILE_EXTENSION = ".qcp";

    @Value("${hpqc.location:}")
    private String location;

    @Value("${hpqc.user-file:users.csv}")
    private String userFile;

    /**
     * The folder of the exported files, or null while it is not configured.
     */
    public String getLocation() {
        return StringUtils.isBlank(location) ? null : location;
    }

    /**
     * Names of the exported project files in the location; none while it is not configured or
     * does not exist.
     */
    public List<String> getQcFiles() {
        String dir = getLocation();
        if (dir == null || !FileUtil.exists(dir)) {
            return Collections.emptyList();
        }
        return FileUtil.scanDirectory(dir, QC_FILE_EXTENSION);
    }

    public String getUserFile() {
        return userFile;
    }
}
