/*
 * Analyzes exported HPQC project files and later builds one import configuration per analyzed
 * project. analyzeProjects works out the extract directory and a total step count, publishes a
 * BeforeAnalyzeEvent, clears stored project values, and hands one task per file to the executor.
 * Each task creates a project record, parses the file into it and converts its fields. loadResults
 * and loadResult(String) read the stored projects back and combine each one's import setting,
 * users and fields. When a setting has no date range yet, processProjectDate derives one from
 * release and cycle dates and saves it, so later loads reuse the stored range.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.peltetia.qtest.migrate.common.config.AppConfig;
import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.DateUtil;
import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.field.service.HpqcFieldService;
import com.peltetia.qtest.migrate.hpqc.analyze.project.event.BeforeAnalyzeEvent;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.AnalyzeProjectRequest;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.HpqcProject;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportSetting;
import com.peltetia.qtest.migrate.hpqc.analyze.user.service.AnalyzeProjectUserService;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcCycleRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcReleaseRepository;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;
import com.peltetia.qtest.migrate.hpqc.parser.service.HpqcExportedFileParser;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;
import com.peltetia.qtest.migrate.task.service.TaskLogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;

@Configuration
@Service
public class AnalyzeProjectService implements ApplicationEventPublisherAware {
    private static final Logger LOG = LogUtil.getLogger();
    @Autowired
    private AppConfig appConfig;
    @Autowired
    private HpqcConfigService hpqcConfigService;
    @Autowired
    private HpqcExportedFileParser hpqcExportedFileParser;
    @Autowired
    private HpqcFieldService hpqcFieldService;
    @Autowired
    private KeyValueRepository keyValueRepository;
    @Autowired
    private HpqcProjectService hpqcProjectService;
    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;
    @Autowired
    private AnalyzeProjectUserService analyzeProjectUserService;
    @Autowired
    private HpqcReleaseRepository hpqcReleaseRepository;
    @Autowired
    private HpqcCycleRepository hpqcCycleRepository;
    @Autowired
    private TaskLogService taskLogService;
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * File names are taken relative to the configured HPQC location. If the configured work dir
     * does not exist, the location itself is used as the base, and "extract" is appended either
     * way.
     */
    public void analyzeProjects(List<String> files) throws Exception {
        String rootPath = hpqcConfigService.getLocation();
        String extractDir = appConfig.getWorkDir();
        if (!FileUtil.exists(extractDir)) {
            extractDir = rootPath;
        }
        extractDir = FileUtil.combinePaths(extractDir, "extract");

        final String extractRootPath = extractDir;
        LOG.info("Analyze projects at: {}, extract dir: {}, files: {}", rootPath, extractRootPath, files);
        int totalTable = hpqcExportedFileParser.totalTables();
        final int attachFolderStep = 1;
        final int fixedStepsPerFile = 8; // Count steps by manually but remember always up to date come with code change
        // One step covers the attachment folder, and each file adds the fixed steps plus one per
        // table. For example, 2 files and 20 tables give 1 + (8 + 20) * 2 = 57. The fixed count is
        // kept by hand, so it must be updated whenever the status reports made per file change.
        int totalStep = attachFolderStep + (fixedStepsPerFile + totalTable) * files.size();
        final AnalyzeProjectRequest request = new AnalyzeProjectRequest()
                .setExtractRootPath(extractRootPath)
                .setRootPath(rootPath)
                .setForceUnzip(appConfig.isForceUnZip())
                .setTotalStep(totalStep);

        // HpqcProjectService listens for this event and resets its id sequence to 0, so the
        // projects in this run are numbered from "0" again.
        BeforeAnalyzeEvent event = new BeforeAnalyzeEvent(this);
        applicationEventPublisher.publishEvent(event);

        // Stored project values are cleared before any task runs, because the new ids restart at 0
        // and would otherwise sit beside entries from an earlier run.
        keyValueRepository.deleteProjectValues();
        taskLogService.reportStatus(request);

        // Every task built here shares the single request object, which carries the paths and the
        // total step count used for progress.
        TaskCreator<String> taskCreator = new TaskCreator<String>() {
            @Override
            public Task create(final String file) {
                return new Task() {
                    @Override
                    public String name() {
                        return "Analyze file " + file;
                    }

                    @Override
                    public void execute() throws Exception {
                        analyzeProject(request, file);
                    }
                };
            }
        };

        String name = "Analyze files " + files + " at " + rootPath + ". Please reload on [FINISH].";
        // The tasks run asynchronously, so this method returns before the analysis ends, and the
        // task name tells the user to reload once it finishes.
        taskExecutorTemplate.executeAsyncContinue(name, files, taskCreator);
    }

    /**
     * The source path and the extract path both use the same file name under their respective
     * roots. The project must be created before parsing because the parser fills that project. The
     * three status reports here count toward the step total.
     */
    private void analyzeProject(AnalyzeProjectRequest request, String file) throws Exception {
        String filePath = FileUtil.combinePaths(request.getRootPath(), file);
        String extractPath = FileUtil.combinePaths(request.getExtractRootPath(), file);
        cleanUp(extractPath);

        taskLogService.reportStatus(request);
        HpqcProject hpqcProject = hpqcProjectService.createHpqcProject(filePath, extractPath);
        taskLogService.reportStatus(request);
        hpqcExportedFileParser.parse(hpqcProject, request);
        hpqcFieldService.convert(hpqcProject);
        taskLogService.reportStatus(request);
    }

    /**
     * Extracted content is emptied only when force unzip is on; otherwise whatever is already at
     * the path is left in place.
     */
    private void cleanUp(String path) throws IOException {
        if (appConfig.isForceUnZip()) {
            LOG.info("Clean up {}", path);
            FileUtil.makeEmpty(path);
        } else {
            LOG.info("Force unzip is false, clean up extract folder was skipped.");
        }
    }

    /**
     * Builds one ImportConfig per stored project, in the order findAll returns them. An
     * IOException on any single project aborts the whole list.
     */
    public List<ImportConfig> loadResults() throws IOException {
        List<ImportConfig> importConfigs = new ArrayList<>();
        List<HpqcProject> hpqcProjects = hpqcProjectService.findAll();
        for (HpqcProject hpqcProject : hpqcProjects) {
            LOG.debug("Load result of project {}", hpqcProject);
            ImportConfig result = loadResult(hpqcProject);
            importConfigs.add(result);
        }

        return importConfigs;
    }

    /**
     * Expects an ImportSetting to have been stored under the project id, because its project is
     * dereferenced without a null check.
     */
    private ImportConfig loadResult(HpqcProject hpqcProject) throws IOException {
        String hpqcProjectId = hpqcProject.getId();
        ImportSetting importSetting = keyValueRepository.findSingleValueByType(ImportSetting.class,
                hpqcProjectId);

        // The name override is applied in memory on every load. On the first load it is also
        // persisted, because processProjectDate saves the setting while its dates are still unset.
        if (appConfig.isProjectAsFileName()) {
            importSetting.getProject().setName(hpqcProject.getName());
        }
        processProjectDate(importSetting, hpqcProjectId);

        ImportConfig importConfig = new ImportConfig();
        importConfig.setImportSetting(importSetting);

        List<String> users = analyzeProjectUserService.loadResult(hpqcProjectId);
        importConfig.setUserList(users);

        List<QtestField> qTestFields = hpqcFieldService.loadResult(hpqcProjectId);
        importConfig.setFields(qTestFields);

        importConfig.setHpqcProject(hpqcProject);

        return importConfig;
    }

    /**
     * Runs only when both dates are unset; if either one is present, the setting is just logged
     * and left unchanged. Both bounds start at the current time and keep that value when no usable
     * date is found.
     */
    private void processProjectDate(ImportSetting importSetting, String hpqcProjectId) throws JsonProcessingException {
        if (importSetting.getMinReleaseStartDate() == null && importSetting.getMaxReleaseEndDate() == null) {
            Date currentDate = new Date();
            Date minStartDate = currentDate;
            Date maxEndDate = currentDate;

            List<DataObject> releases = hpqcReleaseRepository.findDates(hpqcProjectId);
            // The first row of the release query is read for the earliest start and the latest
            // end. The two-argument parse falls back to the current value.
            if (CollectionUtils.isNotEmpty(releases)) { // Find min start and max end dates
                DataObject releaseDates = releases.get(0);
                minStartDate = DateUtil.tryParseAsTimestamp(releaseDates.get("rel_start_date"), minStartDate);
                maxEndDate = DateUtil.tryParseAsTimestamp(releaseDates.get("rel_end_date"), maxEndDate);
                LOG.info("Project: {}, minRelStartDate={}, maxRelEndDate={}", hpqcProjectId, minStartDate, maxEndDate);
            }

            List<DataObject> suites = hpqcCycleRepository.findDates(hpqcProjectId);
            if (CollectionUtils.isNotEmpty(suites)) { // Find min open and max close dates
                DataObject suiteDate = suites.get(0);
                // The single-argument parse has no fallback, so the null checks below guard its
                // result.
                Date minOpenDate = DateUtil.tryParseAsTimestamp(suiteDate.get("cy_open_date"));
                Date maxCloseDate = DateUtil.tryParseAsTimestamp(suiteDate.get("cy_close_date"));
                // Cycle dates can only widen the range: an earlier open date replaces the start,
                // and a later close date replaces the end.
                if (null != minOpenDate && minStartDate != null && minOpenDate.before(minStartDate)) {
                    minStartDate = minOpenDate;
                    LOG.info("Project: {}, minCycleOpenDate before minReleaseStartDate then set minStartDate to: {}", hpqcProjectId, minStartDate);
                }
                if (null != maxCloseDate && maxEndDate != null && maxCloseDate.after(maxEndDate)) {
                    maxEndDate = maxCloseDate;
                    LOG.info("Project: {}, maxCycleCloseDate after maxReleaseEndDate then set maxEndDate to: {}", hpqcProjectId, maxEndDate);
                }
            }

            // The configured offset widens the range at both ends. For example, an offset of 7
            // moves the start 7 days earlier and the end 7 days later.
            minStartDate = DateUtil.addDay(minStartDate, -appConfig.getOffsetProjectDate(), currentDate); // Backward min start date and forward max end date
            maxEndDate = DateUtil.addDay(maxEndDate, appConfig.getOffsetProjectDate(), currentDate);

            importSetting.setMinReleaseStartDate(minStartDate);
            importSetting.setMaxReleaseEndDate(maxEndDate);
            // Saving the setting means later loads take the else branch, so the range is not
            // recomputed against a new current date.
            saveImportSetting(hpqcProjectId, importSetting);
        } else {
            LOG.info("Project: {}, {}", hpqcProjectId, importSetting);
        }
    }

    /**
     * Returns null for an unknown id instead of throwing.
     */
    public ImportConfig loadResult(String hpqcProjectId) throws IOException {
        HpqcProject project = hpqcProjectService.findById(hpqcProjectId);
        if (null == project) {
            return null;
        }
        return loadResult(project);
    }

    public ImportSetting saveImportSetting(String hpqcProjectId, ImportSetting importSetting)
            throws JsonProcessingException {
        // Stores the setting under the project id, which is the same key loadResult reads back
        // through findSingleValueByType. The same instance is returned to the caller.
        keyValueRepository.saveUniqueIdValue(hpqcProjectId, importSetting);
        return importSetting;
    }

    /**
     * Spring calls this because the class implements ApplicationEventPublisherAware, and
     * analyzeProjects relies on the publisher being set.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

}
