/*
 * Serves the analyze-projects page on /analyze-project. GET checks the HPQC configuration and
 * loads the list of available QC files only when that check passes. POST starts a background task
 * that analyzes the chosen files, then shows the same page again. Both paths end in the private
 * index overload, which fills the availableFiles and selectedFiles model attributes read by the
 * view.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.controller;

import com.peltetia.qtest.migrate.common.component.ControllerHelper;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.dto.ProjectImportDto;
import com.peltetia.qtest.migrate.hpqc.analyze.project.service.AnalyzeProjectService;
import com.peltetia.qtest.migrate.hpqc.common.component.HpqcControllerHelper;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;
import com.peltetia.qtest.migrate.task.model.Task;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Process analyze action.
 */
@Controller
public class AnalyzeProjectController {

	private static final Logger LOG = LogUtil.getLogger();

	private static final String ANALYZE_PROJECT = "analyze-project/index";

	@Autowired
	private HpqcConfigService hpqcConfigService;

	@Autowired
	private AnalyzeProjectService analyzeProjectService;

	@Autowired
	private HpqcControllerHelper hpqcControllerHelper;

	@Autowired
	private ControllerHelper controllerHelper;

	/**
	 * Show the analyze projects page; the file list is only loaded when the configuration is valid.
	 */
	@RequestMapping(value = "/analyze-project", method = RequestMethod.GET)
	public String index(Model model) {
		LOG.info("Show analyze projects page");

		// A null message counts as a usable configuration. Any other result renders the view
		// without loading or listing files.
		String message = hpqcControllerHelper.checkConfig(model);
		if (message == null) {
			// An empty DTO is passed so the form starts with nothing selected.
			ProjectImportDto projectImportDto = new ProjectImportDto();
			return index(model, projectImportDto);
		}
		return ANALYZE_PROJECT;
	}

	/**
	 * Analyze page.
	 */
	private String index(Model model, ProjectImportDto projectImportDto) {

		List<String> files = hpqcConfigService.getQcFiles();
		model.addAttribute("availableFiles", files);
		// The DTO goes back under the same "selectedFiles" name the POST binds from, so the form
		// keeps the user's choice after submitting.
		model.addAttribute("selectedFiles", projectImportDto);

		return ANALYZE_PROJECT;
	}

	/**
	 * Analyze specific projects.
	 */
	@RequestMapping(value = "/analyze-project", method = RequestMethod.POST)
	public String analyzeProjects(final HttpServletRequest request, @ModelAttribute("selectedFiles") final ProjectImportDto projectImportDto,
	                              Errors errors, Model model) throws Exception {

		// If there are binding errors or no files were chosen, no task starts, but the page is
		// still shown with the current selection.
		if (!errors.hasErrors() && CollectionUtils.isNotEmpty(projectImportDto.getFiles())) {
			LOG.info("Analyze projects {} {}", projectImportDto, errors);
			// This flag is set before the task is handed off, so it means the analysis was
			// submitted, not that it finished.
			model.addAttribute("succeeded", true);
			// The file list is captured as a final local so the anonymous Task can use it in both
			// name and execute.
			final List<String> files = projectImportDto.getFiles();
			Task task = new Task() {

				@Override
				public String name() {
					return "Analyze projects " + files;
				}

				@Override
				public void execute() throws Exception {
					analyzeProjectService.analyzeProjects(files);
				}
			};
			// The task, the request and the "/import-project" path go to controllerHelper. The
			// page below is rendered as soon as this call returns.
			controllerHelper.executeAsync(request, task, "/import-project");
		}
		return index(model, projectImportDto);
	}
}
