package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestProjectConnector;

import org.qas.qtest.api.services.project.model.Project;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates the qTest project of one HPQC project.
 */
@Service
public class ImportProjectService {

	private static final Logger LOG = LogUtil.getLogger();

	@Autowired
	private QTestProjectConnector qTestProjectConnector;

	/**
	 * The project is created from the import setting's project: its name and start and end dates.
	 * The returned project carries the qTest id and web URL.
	 */
	public Project importProject(QTestConfig qTestConfig, ImportConfig mapping) throws Exception {
		Project project = mapping.getImportSetting().getProject();
		Project result = qTestProjectConnector.createProject(qTestConfig, project);
		LOG.info("Project created: {}", result);
		return result;
	}
}
