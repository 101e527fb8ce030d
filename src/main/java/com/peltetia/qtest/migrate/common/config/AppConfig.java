/*
 * Holds application settings bound from properties and logs the server port and application
 * version once the properties are injected. Every setting except server.port has a default. The
 * database vendor string drives isPostgres, isHsql and the row-number SQL fragment from
 * getRowNumQuery. The setters return this, so calls can be chained.
 */
package com.peltetia.qtest.migrate.common.config;

import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class AppConfig implements InitializingBean {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Unlike the other settings, this placeholder has no default value.
     */
    @Value( "${server.port}")
    private int port;

    // True - project as 1st level folder. Otherwise, project as root
    @Value( "${app.project-as-file-name:false}")
    private boolean projectAsFileName;

    @Value( "${app.offset-project-date:10}")
    private int offsetProjectDate;

    @Value( "${app.force-unzip:true}")
    private boolean forceUnZip;

    /**
     * The default "." is a path relative to the process's working directory.
     */
    @Value("${app.work-dir:.}")
    private String workDir;

    /**
     * Compared exactly and case-sensitively below, so only "postgresql" and "hsqldb" are
     * recognised; "PostgreSQL" matches neither.
     */
    @Value("${database.vendor:hsqldb}")
    private String databaseVendor;

    @Value("${app.req-module:false}")
    private boolean importReqModuleAsSubReq;

    public boolean isProjectAsFileName() {
        return projectAsFileName;
    }

    public AppConfig setProjectAsFileName(boolean projectAsFileName) {
        this.projectAsFileName = projectAsFileName;
        return this;
    }

    public int getOffsetProjectDate() {
        return offsetProjectDate;
    }

    public AppConfig setOffsetProjectDate(int offsetProjectDate) {
        this.offsetProjectDate = offsetProjectDate;
        return this;
    }

    public boolean isForceUnZip() {
        return forceUnZip;
    }

    public AppConfig setForceUnZip(boolean forceUnZip) {
        this.forceUnZip = forceUnZip;
        return this;
    }

    public String getWorkDir() {
        return workDir;
    }

    public AppConfig setWorkDir(String workDir) {
        this.workDir = workDir;
        return this;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once, after all @Value fields are injected, so the port logged here is the bound
        // value.
        LOG.info("Server started at: http://localhost:{}, application version: {}", port, FileUtil.getVersion());
    }

    public String getDatabaseVendor() {
        return databaseVendor;
    }

    public AppConfig setDatabaseVendor(String databaseVendor) {
        this.databaseVendor = databaseVendor;
        return this;
    }

    public boolean isPostgres() {
        // With the constant first, the comparison gives false instead of throwing when the vendor
        // is null.
        return "postgresql".equals(databaseVendor);
    }

    public boolean isHsql() {
        return "hsqldb".equals(databaseVendor);
    }

    public String getRowNumQuery() {
        // Any vendor other than hsqldb, including postgresql or an unknown value, gets the
        // window-function form. Both forms alias the row number as row_index, in upper case for
        // HSQLDB.
        if (isHsql()) {
            return "ROWNUM() as ROW_INDEX";
        } else {
            return "row_number() over() as row_index";
        }
    }

    public boolean isImportReqModuleAsSubReq() {
        return importReqModuleAsSubReq;
    }

    public AppConfig setImportReqModuleAsSubReq(boolean importReqModuleAsSubReq) {
        this.importReqModuleAsSubReq = importReqModuleAsSubReq;
        return this;
    }
}
