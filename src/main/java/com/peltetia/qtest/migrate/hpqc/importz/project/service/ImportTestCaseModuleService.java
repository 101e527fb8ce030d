/*
 * Rebuilds the HPQC ALL_LISTS folder tree as qTest test-case modules. A root module named
 * "TestCases" is created first and mapped as HPQC item "0". Then every row with a non-negative
 * father id is queried in path order, and one asynchronous task runs per row. Each task waits
 * until its parent's qTest module id appears in MapHpqcQTestRepository, creates its module under
 * that parent and saves its own mapping. Saving that mapping lets the tasks of its children
 * proceed. Because the tasks run concurrently, this waiting, rather than the query order alone, is
 * what ensures parents exist first.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.Function;
import com.peltetia.qtest.migrate.common.util.ConcurrencyUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcAllListItem;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcAllListItemRepository;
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

@Service
public class ImportTestCaseModuleService {
	
	private static final Logger LOG = LogUtil.getLogger();
	
	@Autowired
	private QTestProjectConnector qTestProjectConnector;
	
	@Autowired
	private HpqcAllListItemRepository allListItemRepository;
	
	@Autowired
	private MapHpqcQTestRepository mapHpqcQTestRepository;
	
	public void importTestCaseModules(QTestConfig qTestConfig, String hpqcProjectId, long projectId) throws Exception {
		
		Module defaultModule = new Module().withName("TestCases").withParentId(0L);
		Module result = qTestProjectConnector.createModule(qTestConfig, projectId, defaultModule);
		// Saving the root under key "0" lets rows whose al_father_id is 0 resolve their parent to
		// this module.
		mapHpqcQTestRepository.save(hpqcProjectId, "ALL_LISTS", "0", result.getId());
		
		TaskCreator<HpqcAllListItem> taskCreator = new TaskCreator<HpqcAllListItem>() {

			@Override
			public Task create(HpqcAllListItem item) {
				return importTestCaseModuleTask(qTestConfig, hpqcProjectId, projectId, item);
			}
		};
		String query =  "select al_item_id, al_father_id, al_description, al_absolute_path, al_view_order, al_memo from #all_lists where (al_father_id >= 0) order by al_absolute_path asc";
		// This count uses the same filter as the query so the request size matches the number of
		// tasks created.
		String countQuery = "select count(*) from #all_lists where (al_father_id >= 0)";
		long size = allListItemRepository.count(hpqcProjectId, countQuery);
		ExecuteRequest executeRequest = new ExecuteRequest<>()
				.setName("Import test case modules")
				.setHpqcProjectId(hpqcProjectId)
				.setQuery(query)
				.setArguments(new Object[] {})
				.setTaskCreator(taskCreator)
				.setSize(size);
		//Execute task
		allListItemRepository.queryAndExecuteAsync(executeRequest);
	}
	
	private Task importTestCaseModuleTask(QTestConfig qTestConfig, String hpqcProjectId, long projectId, HpqcAllListItem item) {
		return new Task() {
			@Override
			public String name() {
				return "Import TestCase module: #" + item;
			}

			@Override
			public void execute() throws Exception {
				Module module = toModule(hpqcProjectId, item);
				createQTestModule(qTestConfig, hpqcProjectId, projectId, module, item.getAlItemId().toString());
			}
		};
	}
	
	private Module toModule(String hpqcProjectId, HpqcAllListItem item) throws Exception {
		
		if (LOG.isInfoEnabled()) {
			LOG.info("Convert AllListItem: {} to qTest Module.", item);
		}
		// The parent's mapping exists only after the parent's task has saved it, so the lookup is
		// wrapped in ConcurrencyUtil.waitUtilNotNull rather than read once.
		Long parentId = ConcurrencyUtil.waitUtilNotNull(new Function<Long>() {
			
			@Override
			public Long execute() throws Exception {
				return mapHpqcQTestRepository.findQTestId(hpqcProjectId, "ALL_LISTS", item.getAlFatherId());
			}
		});
		
		Module module = new Module()
							.withParentId(parentId)
							.withName(item.getAlDescription())
							.withOrder(item.getAlViewOrder());
		// The HPQC memo is carried over as the module's description property.
		module.setProperty("description", item.getAlMemo());
		
		if (LOG.isInfoEnabled()) {
			LOG.info("qTest module: {}", module);
		}
		return module;
	}
	
	private Module createQTestModule(QTestConfig qTestConfig, String hpqcProjectId, long projectId, Module module, String itemId) throws Exception {
		//make connection to qTest and import this module
		Module result = qTestProjectConnector.createModule(qTestConfig, projectId, module);
		
		// The mapping is saved under this item's id string, which is the key its children wait for
		// in toModule.
		mapHpqcQTestRepository.save(hpqcProjectId, "ALL_LISTS", itemId, result.getId());
		
		if (LOG.isInfoEnabled()) {
			LOG.info("Got qTest module: {}", result);
		}

		return result;
	}
	
}
