/*
 * Serves the import projects page. A GET lists the analysed projects together with a form entry
 * that holds each project's editable settings. A POST writes the submitted settings back to the
 * stored analysis and hands the import of those projects to an asynchronous task. Both requests
 * run the HPQC configuration check first; when it reports a message they render the same view with
 * no project data. The view reads the model attributes importConfigs and importProjectDto, plus
 * succeeded after an import has been scheduled.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.controller;

import com.peltetia.qtest.migrate.common.component.ControllerHelper;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportSetting;
import com.peltetia.qtest.migrate.hpqc.analyze.project.service.AnalyzeProjectService;
import com.peltetia.qtest.migrate.hpqc.common.component.HpqcControllerHelper;
import com.peltetia.qtest.migrate.hpqc.importz.project.dto.ImportProjectDto;
import com.peltetia.qtest.migrate.hpqc.importz.project.dto.ProjectSettingDto;
import com.peltetia.qtest.migrate.hpqc.importz.project.service.ImportService;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.config.service.QTestConfigService;
import com.peltetia.qtest.migrate.task.model.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Shows the analysed projects and imports them into qTest.
 */
@Controller
public class ImportProjectController {

    /**
     * LogUtil names the logger after the caller's stack frame, so this resolves to this class.
     */
    private static final Logger log = LogUtil.getLogger();

    /**
     * View name that every path of both handlers returns.
     */
    private static final String IMPORT_PROJECT = "import-project/index";

    @Autowired
    private AnalyzeProjectService analyzeProjectService;

    @Autowired
    private ImportService importService;

    @Autowired
    private QTestConfigService qTestConfigService;

    @Autowired
    private HpqcControllerHelper hpqcControllerHelper;

    @Autowired
    private ControllerHelper controllerHelper;

    @RequestMapping(value = "/import-project", method = RequestMethod.GET)
    public String index(Model model) throws IOException {
        log.info("Show page for importing projects.");
        // A non-null message means the configuration check failed. The page then renders without
        // the projects.
        String message = hpqcControllerHelper.checkConfig(model);
        if (message == null) {
            List<ImportConfig> importConfigs = analyzeProjectService.loadResults();
            // The form is built from the same list, so form entries and importConfigs line up by
            // index.
            return index(model, importConfigs, toImportProjectDto(importConfigs));
        }

        return IMPORT_PROJECT;
    }

    /**
     * The form entries are shown in the order of importConfigs, one per project.
     */
    private String index(Model model, List<ImportConfig> importConfigs, ImportProjectDto importProjectDto) {
        model.addAttribute("importConfigs", importConfigs);
        model.addAttribute("importProjectDto", importProjectDto);
        return IMPORT_PROJECT;
    }

    /**
     * Copies each project's stored name and five include flags into a ProjectSettingDto, so the
     * form opens with the current settings. An empty list gives a form with no projects.
     */
    private ImportProjectDto toImportProjectDto(List<ImportConfig> importConfigs) {
        ImportProjectDto importProjectDto = new ImportProjectDto();
        for (ImportConfig importConfig : importConfigs) {
            ImportSetting importSetting = importConfig.getImportSetting();
            ProjectSettingDto projectSetting = new ProjectSettingDto();
            projectSetting.setHpqcProjectId(importConfig.getHpqcProjectId());
            projectSetting.setProjectName(importSetting.getProject().getName());
            projectSetting.setIncludeTestCase(importSetting.isIncludeTestCase());
            projectSetting.setIncludeRequirement(importSetting.isIncludeRequirement());
            projectSetting.setIncludeTestRun(importSetting.isIncludeTestRun());
            projectSetting.setIncludeDefect(importSetting.isIncludeDefect());
            projectSetting.setIncludeAttachment(importSetting.isIncludeAttachment());
            importProjectDto.getProjects().add(projectSetting);
        }
        return importProjectDto;
    }

    /**
     * Saves the edited settings, then imports every submitted project. "succeeded" means the task
     * was scheduled, not that the import completed.
     */
    @RequestMapping(value = "/import-project", method = RequestMethod.POST)
    public String importProjects(HttpServletRequest request, @ModelAttribute("importProjectDto") ImportProjectDto importProjectDto,
                                 Errors errors, Model model) throws Exception {
        String message = hpqcControllerHelper.checkConfig(model);
        if (message != null) {
            return IMPORT_PROJECT;
        }

        // Final because the anonymous Task below captures them; they collect only the submitted
        // projects that are still stored.
        final List<String> hpqcProjectIds = new ArrayList<>();
        final List<ImportConfig> configs = new ArrayList<>();
        // When binding reports errors, saving is skipped as well, so a partly bound form never
        // overwrites stored settings.
        if (!errors.hasErrors()) {
            for (ProjectSettingDto projectSetting : importProjectDto.getProjects()) {
                String hpqcProjectId = projectSetting.getHpqcProjectId();
                ImportConfig importConfig = analyzeProjectService.loadResult(hpqcProjectId);
                // A project that is no longer stored is skipped.
                if (importConfig == null) {
                    continue;
                }

                ImportSetting importSetting = importConfig.getImportSetting();
                // The submitted name and flags overwrite the loaded ImportConfig itself. The
                // object queued for import below therefore carries the edited settings, as well as
                // the saved copy.
                importSetting.getProject().setName(projectSetting.getProjectName());
                importSetting.setIncludeTestCase(projectSetting.isIncludeTestCase())
                        .setIncludeRequirement(projectSetting.isIncludeRequirement())
                        .setIncludeTestRun(projectSetting.isIncludeTestRun())
                        .setIncludeDefect(projectSetting.isIncludeDefect())
                        .setIncludeAttachment(projectSetting.isIncludeAttachment());
                // Saved before the import is scheduled, so a later GET shows the edited settings
                // even if the task has not run yet.
                analyzeProjectService.saveImportSetting(hpqcProjectId, importSetting);

                hpqcProjectIds.add(hpqcProjectId);
                configs.add(importConfig);
            }

            log.info("Import projects {}", hpqcProjectIds);
        }

        // Nothing is started when binding reported errors or no stored project was submitted.
        if (!configs.isEmpty()) {
            model.addAttribute("succeeded", true);
            // The qTest configuration is read now, on the request thread, and the task keeps that
            // value.
            final QTestConfig qTestConfig = qTestConfigService.getQTestConfig();
            Task task = new Task() {
                @Override
                public String name() {
                    // For example, projects "p1" and "p2" give the task name "Import projects [p1,
                    // p2]", through List.toString.
                    return "Import projects " + hpqcProjectIds;
                }

                @Override
                public void execute() throws Exception {
                    // One call imports every collected project, in the order the form submitted
                    // them.
                    importService.importProjects(qTestConfig, configs);
                }
            };

            controllerHelper.executeAsync(request, task, "/import-project");
        }

        // Results are reloaded after saving, so the list shows the edited settings. The form keeps
        // the submitted DTO, including entries for projects that were skipped.
        return index(model, analyzeProjectService.loadResults(), importProjectDto);
    }
}
