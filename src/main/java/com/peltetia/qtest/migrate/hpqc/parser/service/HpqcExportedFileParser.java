/*
 * parse unpacks the export into the project's extract path, reads the schema JSON, then loads each
 * table of a fixed list into per-project storage, replacing what an earlier analysis left, and
 * finally stores the schema and a fresh import setting. Tables absent from the schema are logged
 * and skipped. After each step (unzip, schema read, each table, schema save, setting save) it
 * reports status on the request, so one run reports totalTables() plus four times.
 */
package com.peltetia.qtest.migrate.hpqc.parser.service;

import com.peltetia.qtest.migrate.common.component.ZipFileExtractor;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.AnalyzeProjectRequest;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.HpqcProject;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportSetting;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcRow;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcSchema;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;
import com.peltetia.qtest.migrate.hpqc.parser.repository.HpqcRowRepository;
import com.peltetia.qtest.migrate.hpqc.parser.repository.HpqcTableRepository;
import com.peltetia.qtest.migrate.task.service.TaskLogService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.qas.qtest.api.services.project.model.Project;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads an exported project file (.qcp): a zip that holds "schema.json" (the QC version and each
 * table's columns), one file "data/&lt;TABLE&gt;.dat" a table in the layout DataParser reads, and
 * the attachment files under the paths their CROS_REF rows give.
 */
@Service
public class HpqcExportedFileParser {

    private static final Logger LOG = LogUtil.getLogger();

    public static final String SCHEMA_FILE = "schema.json";

    public static final String DATA_FOLDER = "data";

    /**
     * Together with DATA_FOLDER this gives each table's data path, so table REQ is read from
     * data/REQ.dat under the extract path.
     */
    public static final String DATA_FILE_EXTENSION = ".dat";

    /**
     * The tables the repositories and converters query; other tables of an export are not loaded.
     */
    private static final List<String> TABLES = Arrays.asList("SYSTEM_FIELD", "LISTS", "ALL_LISTS", "USERS",
            "RELEASES", "RELEASE_CYCLES", "QPM_MILESTONES", "REQ", "REQ_TYPE", "REQ_RELEASES", "REQ_COVER",
            "TEST", "DESSTEPS", "CYCL_FOLD", "CYCLE", "TESTCYCL", "RUN", "STEP", "BUG", "LINK", "CROS_REF",
            "ENVIRONMENTS");

    @Autowired
    private ZipFileExtractor zipFileExtractor;

    @Autowired
    private DataParser dataParser;

    @Autowired
    private HpqcTableRepository hpqcTableRepository;

    @Autowired
    private HpqcRowRepository hpqcRowRepository;

    @Autowired
    private KeyValueRepository keyValueRepository;

    @Autowired
    private TaskLogService taskLogService;

    /**
     * The number of per-table steps parse reports, 22 for the list above; a table missing from the
     * export still counts as a step.
     */
    public int totalTables() {
        return TABLES.size();
    }

    public void parse(HpqcProject hpqcProject, AnalyzeProjectRequest request) throws Exception {
        String hpqcProjectId = hpqcProject.getId();
        String extractPath = hpqcProject.getExtractPath();
        // schema.json marks a finished extraction: it is both the test for reusing one and the
        // file read next.
        File schemaFile = new File(extractPath, SCHEMA_FILE);
        // Without force unzip an earlier extraction is reused.
        if (request.isForceUnzip() || !schemaFile.exists()) {
            zipFileExtractor.unzip(hpqcProject.getFilePath(), extractPath);
        }
        taskLogService.reportStatus(request);

        HpqcSchema schema = JsonUtils.fromJson(FileUtils.readFileToString(schemaFile, StandardCharsets.UTF_8),
                HpqcSchema.class);
        // The id carries the project id, so each analyzed project keeps its own schema entry.
        schema.setId(Strings.buildIdWithSuffix(hpqcProjectId, "schema"));
        LOG.info("Project: {}, QC version: {}, tables: {}", hpqcProjectId, schema.getVersion(), schema.getTables().size());
        taskLogService.reportStatus(request);

        // Tables load in list order, whatever order the schema gives them in.
        for (String tableName : TABLES) {
            HpqcTable table = schema.findTable(tableName);
            if (null == table) {
                LOG.warn("Project: {}, table {} is not in the exported file", hpqcProjectId, tableName);
            } else {
                loadTable(hpqcProjectId, extractPath, table);
            }
            taskLogService.reportStatus(request);
        }

        // Saved only after every listed table has loaded; an exception in any load leaves this
        // run's schema and setting unsaved.
        keyValueRepository.saveUniqueIdValue(hpqcProjectId, schema);
        taskLogService.reportStatus(request);

        ImportSetting importSetting = new ImportSetting();
        importSetting.setId(Strings.buildIdWithSuffix(hpqcProjectId, "setting"));
        // The setting starts with only a project named as the HPQC project; nothing else in it is
        // set here.
        importSetting.setProject(new Project().withName(hpqcProject.getName()));
        keyValueRepository.saveSingleValue(importSetting, hpqcProjectId);
        taskLogService.reportStatus(request);
    }

    /**
     * Replaces the table of an earlier analysis and loads the rows of its data file; a table
     * without a data file stays empty.
     */
    private void loadTable(String hpqcProjectId, String extractPath, HpqcTable table) throws Exception {
        // Dropping first keeps a re-analysis from adding to old rows; the new table takes the
        // columns the schema lists.
        hpqcTableRepository.dropTable(hpqcProjectId, table.getName());
        hpqcTableRepository.createEmptyTable(hpqcProjectId, table);

        // The file name uses the table name as the schema spells it, since findTable matched the
        // list entry ignoring case.
        File dataFile = new File(FileUtil.combinePaths(extractPath, DATA_FOLDER, table.getName() + DATA_FILE_EXTENSION));
        if (!dataFile.exists()) {
            return;
        }
        // All rows of the file are parsed before any is saved, then saved one at a time.
        List<HpqcRow> rows = dataParser.parse(dataFile, table);
        for (HpqcRow row : rows) {
            hpqcRowRepository.save(hpqcProjectId, table, row);
        }
        LOG.info("Project: {}, loaded {} rows into {}", hpqcProjectId, rows.size(), table.getName());
    }
}
