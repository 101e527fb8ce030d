package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRequirementRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestProjectConnector;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import org.qas.qtest.api.services.project.model.Module;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates the qTest module tree for requirements from HPQC REQ folders and from requirements that
 * have children.
 */
@Service
public class ImportRequirementModuleService {

	private static final Logger LOG = LogUtil.getLogger();

	@Autowired
	private QTestProjectConnector qTestProjectConnector;

	@Autowired
	private HpqcRequirementRepository hpqcRequirementRepository;

	@Autowired
	private MapHpqcQTestRepository mapHpqcQTestRepository;

	/**
	 * Every folder (rq_type_id 1) and every row that is the father of another, the root included,
	 * becomes a module mapped under REQ_MODULE by rq_req_id. Rows run one after another in path
	 * order (the root's empty path first), so a parent's module exists before its children look
	 * it up.
	 */
	public void importRequirementModules(final QTestConfig qTestConfig, final String hpqcProjectId, final long projectId) {
		TaskCreator<DataObject> taskCreator = new TaskCreator<DataObject>() {

			@Override
			public Task create(DataObject item) {
				return importRequirementModuleTask(qTestConfig, hpqcProjectId, projectId, item);
			}
		};
		// Both queries use the same filter, so the size matches the rows executed.
		String filter = " from #req where rq_type_id = 1 or rq_req_id in (select rq_father_id from #req)";
		String query = "select *" + filter + " order by coalesce(rq_req_path, '') asc";
		long size = hpqcRequirementRepository.count(hpqcProjectId, "select count(*)" + filter);
		ExecuteRequest executeRequest = new ExecuteRequest<>()
				.setName("Import requirement modules")
				.setHpqcProjectId(hpqcProjectId)
				.setQuery(query)
				.setArguments(new Object[] {})
				.setTaskCreator(taskCreator)
				.setSize(size);
		hpqcRequirementRepository.queryAndExecuteSync(executeRequest);
	}

	private Task importRequirementModuleTask(QTestConfig qTestConfig, String hpqcProjectId, long projectId, DataObject item) {
		return new Task() {
			@Override
			public String name() {
				return "Import requirement module: #" + item.asString("rq_req_name");
			}

			@Override
			public void execute() throws Exception {
				importRequirementModule(qTestConfig, hpqcProjectId, projectId, item);
			}
		};
	}

	/**
	 * A row whose father has no module (the root) is created at the project root, parent 0.
	 */
	private void importRequirementModule(QTestConfig qTestConfig, String hpqcProjectId, long projectId, DataObject item) throws Exception {
		Long parentId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "REQ_MODULE", item.asInteger("rq_father_id"));
		Module module = new Module()
							.withParentId(parentId == null ? 0L : parentId)
							.withName(item.asString("rq_req_name"))
							.withOrder(item.asInteger("rq_order_id"));
		Module result = qTestProjectConnector.createModule(qTestConfig, projectId, module);

		mapHpqcQTestRepository.save(hpqcProjectId, "REQ_MODULE", item.asInteger("rq_req_id"), result.getId());
		LOG.info("Got qTest requirement module: {}", result);
	}
}
