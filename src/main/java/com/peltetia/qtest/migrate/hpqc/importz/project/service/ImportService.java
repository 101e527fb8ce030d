/*
 * Drives the whole migration of HPQC projects into qTest. importProjects clears earlier tasks,
 * wraps each ImportConfig in a timed task and runs them synchronously. Each task runs
 * importProject, which creates the qTest project and then goes through a fixed sequence of stages.
 * Fields, users, modules, releases, builds, requirements, defects, cycles, suites, test cases,
 * runs, logs, links and attachments are imported in that order, and each stage is gated by the
 * ImportSetting flags. The order matters because later stages look up id mappings saved by earlier
 * ones; for example, requirements need the REQ_MODULE and RELEASES mappings. Progress is reported
 * to TaskLogService after each stage as a step out of 17.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Numbers;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.HpqcProject;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportSetting;
import com.peltetia.qtest.migrate.hpqc.importz.project.event.BeforeImportEvent;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;
import com.peltetia.qtest.migrate.task.service.TaskLogService;
import com.peltetia.qtest.migrate.task.service.TaskService;

import java.util.List;
import java.util.Map;

import org.qas.qtest.api.services.project.model.Project;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class ImportService implements ApplicationEventPublisherAware {

	private static final Logger LOG = LogUtil.getLogger();
	
	private ApplicationEventPublisher applicationEventPublisher;
	
	@Autowired
	private TaskExecutorTemplate taskExecutorTemplate;
	
	@Autowired
	private ImportTestCaseModuleService importTestCaseModuleService;
	
	@Autowired
	private ImportFieldService importFieldService;
	
	@Autowired
	private ImportProjectService importProjectService;
	
	@Autowired
	private ImportTestCaseService importTestCaseService;
	
	@Autowired
	private ImportRequirementModuleService importRequirementModuleService;
	
	@Autowired
	private ImportUserToProjectService importUserToProjectService;
	
	@Autowired
	private ImportRequirementService importRequirementService; 
	
	@Autowired
	private ImportLinkTestCaseRequirementService importLinkTestCaseRequirementService;
	
	@Autowired
	private ImportAttachmentService importAttachmentService;
	
	@Autowired
	private ImportDefectService importDefectService;
	
	@Autowired
	private ImportReleaseService importReleaseService;
	
	@Autowired
	private ImportBuildService importBuildService;
	
	@Autowired
	private ImportTestCycleService importTestCycleService;
	
	@Autowired
	private ImportTestSuiteService importTestSuiteService;
	
	@Autowired
	private ImportTestCycleFromReleaseCycleService importTestCycleFromReleaseCycleService;
	
	@Autowired
	private ImportTestExecutionLogService importTestLogService;
	
	@Autowired
	private TaskLogService taskLogService;
	
	@Autowired
	private ImportTestRunService importTestRunService;
	
	@Autowired
	private TaskService taskService;
	
	/**
	 * This blocks until the executor has run the task for every mapping; each ImportConfig becomes
	 * one project-import task.
	 */
	public void importProjects(QTestConfig qTestConfig, List<ImportConfig> mappings) throws Exception {
		TaskCreator<ImportConfig> taskCreator = new TaskCreator<ImportConfig>() {

			@Override
			public Task create(ImportConfig mapping) {
				return createImportProjectTask(qTestConfig, mapping);
			}
			
		};
		String name = "Import projects. Please reload on [FINISH].";
		ExecuteRequest executeRequest = new ExecuteRequest<>(name)
				.setSize(mappings.size())
				.setTaskCreator(taskCreator);
		
		// Earlier task state is cleared before the new batch starts.
		taskService.cleanUp();
		taskExecutorTemplate.executeSync(executeRequest, mappings);
	}
	
	/**
	 * The stop watch is stopped and logged in finally, so the elapsed time is also logged when the
	 * import throws.
	 */
	private Task createImportProjectTask(QTestConfig qTestConfig, ImportConfig mapping) {
		return new Task() {

			@Override
			public String name() {
				return "Import project " + mapping.getHpqcProject();
			}

			@Override
			public void execute() throws Exception {
				StopWatch sw = new StopWatch();
				sw.start();
				try {
					importProject(qTestConfig, mapping);
				}
				finally {
					sw.stop();
					LOG.info("End import project {}, time {} second(s)", mapping.getHpqcProject().getId(), sw.getTotalTimeSeconds());
				}
			}
		};
	}
	
	private void importProject(QTestConfig qTestConfig, ImportConfig mapping) throws Exception {
		HpqcProject hpqcProject = mapping.getHpqcProject();
		// The event is published before any qTest or log state is touched for this project.
		applicationEventPublisher.publishEvent(new BeforeImportEvent(this));
		LOG.info("Import project {}", mapping);

		int step = 1;
		String taskHeader = String.format("Import project: %s, file: %s",
				mapping.getImportSetting().getProject().getName(),
				hpqcProject.getFileName());
		reportStatus(taskHeader, step++);
		
		//Import project
		Project project = importProjectService.importProject(qTestConfig, mapping);
		long projectId = project.getId();
		String hpqcProjectId  = hpqcProject.getId();
		// Later stages read the project id from the ImportSetting, as ImportRequirementService
		// does, so the setting must hold the newly created project before they run.
		mapping.getImportSetting().setProject(project);
		// This starts the task log for this HPQC project; it is closed with report() once all
		// stages are done.
		taskLogService.start(hpqcProjectId);
		
		// From this point on, the progress header links to the new qTest project.
		taskHeader = String.format("<a href=\"%s\" target=\"_blank\">%s</a>", project.getWebUrl(), taskHeader);
		ImportSetting importSetting = mapping.getImportSetting();
		reportStatus(taskHeader, step++);
		
		//Import qTest fields
		Map<String, List<QtestField>> fields = importFieldService.importFields(qTestConfig, hpqcProjectId, projectId);
		reportStatus(taskHeader, step++);
		
		//Import HPQC users to project
		importUserToProjectService.importUserToProject(qTestConfig, hpqcProjectId, projectId);
		reportStatus(taskHeader, step++);
		
		//Import module
		if (importSetting.isIncludeRequirement()) {
			//Import requirement modules
			importRequirementModuleService.importRequirementModules(qTestConfig, hpqcProjectId, projectId);
		}
		reportStatus(taskHeader, step++);
		
		if (importSetting.isIncludeTestCase()) {
			//Import test case modules
			importTestCaseModuleService.importTestCaseModules(qTestConfig, hpqcProjectId, projectId);
		}
		reportStatus(taskHeader, step++);

		List<QtestField> releaseFields = fields.get("RELEASES");
		//Import releases
		importReleaseService.importObjects(qTestConfig, mapping, releaseFields );
		reportStatus(taskHeader, step++);
		
		List<QtestField> buildFields = fields.get("QPM_MILESTONES");
		//Import builds
		importBuildService.importObjects(qTestConfig, mapping, buildFields );
		reportStatus(taskHeader, step++);
		
		if (importSetting.isIncludeRequirement()) {
			//Import requirements
			List<QtestField> requirementFields = fields.get("REQ");
			importRequirementService.importObjects(qTestConfig, mapping, requirementFields );
		}
		reportStatus(taskHeader, step++);
		
		// Import defects
		if (importSetting.isIncludeDefect()) {
			List<QtestField> defectFields = fields.get("BUG");
			importDefectService.importObjects(qTestConfig, mapping, defectFields );
		}
		reportStatus(taskHeader, step++);
		
		List<QtestField> releaseCyclesFields = fields.get("RELEASE_CYCLES");
		//Import releases cycle
		importTestCycleFromReleaseCycleService.importObjects(qTestConfig, mapping, releaseCyclesFields );
		reportStatus(taskHeader, step++);
		
		List<QtestField> cyclesFields = fields.get("CYCL_FOLD");
		//Import test cycle
		importTestCycleService.importObjects(qTestConfig, mapping, cyclesFields);
		reportStatus(taskHeader, step++);
		
		List<QtestField> testSuiteFields = fields.get("CYCLE");
		//Import test suites
		importTestSuiteService.importObjects(qTestConfig, mapping, releaseFields, testSuiteFields);
		reportStatus(taskHeader, step++);
		
		// Test cases are imported when either test cases or test runs are selected.
		if (importSetting.isIncludeTestCase() || importSetting.isIncludeTestRun()) {
			List<QtestField> testCaseFields = fields.get("TEST");
			//Import test cases
			importTestCaseService.importObjects(qTestConfig, mapping, testCaseFields);
		}
		reportStatus(taskHeader, step++);
		
		// The same RUN field list is used for both test runs and their execution logs.
		List<QtestField> testRunFields = fields.get("RUN");
		if (importSetting.isIncludeTestRun()) {
			//Import test runs
			importTestRunService.importObjects(qTestConfig, mapping, testRunFields);
		}
		reportStatus(taskHeader, step++);
		
		if (importSetting.isIncludeTestRun()) {
			//Import test logs
			importTestLogService.importObjects(qTestConfig, mapping, testRunFields);
		}
		reportStatus(taskHeader, step++);
		
		// Links need both sides to exist in qTest, so this stage runs only when requirements and
		// test cases are both imported.
		if (importSetting.isIncludeRequirement() && importSetting.isIncludeTestCase()) {
			//Import linked requirement - testcases
			importLinkTestCaseRequirementService.importLinks(qTestConfig, hpqcProjectId, projectId);
		}
		reportStatus(taskHeader, step++);
		
		boolean hasImportArtifact = importSetting.isIncludeTestCase() || importSetting.isIncludeRequirement() || importSetting.isIncludeTestRun();
		// The defect flag alone triggers this stage. With includeDefect true and includeAttachment
		// false, attachments are still imported. Otherwise attachments need their own flag plus at
		// least one of test cases, requirements or test runs.
		if ((importSetting.isIncludeAttachment() && hasImportArtifact) || importSetting.isIncludeDefect()) {
			//Import attachment
			importAttachmentService.importAttachments(qTestConfig, mapping);
		}
		
		taskLogService.report();
	}
	
	private void reportStatus(String name, int currentStep) {
		// 17 equals the number of reportStatus calls in importProject, so the final call reaches
		// step 17 of 17. Adding or removing a stage means changing this total.
		taskLogService.progress(name, Numbers.percent(currentStep, 17));
	}
	
	/**
	 * Spring calls this through ApplicationEventPublisherAware, which sets the publisher that
	 * importProject uses.
	 */
	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

}
