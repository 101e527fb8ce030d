/*
 * Imports HPQC requirement rows into qTest as requirements, supplying the REQ-specific pieces that
 * the generic ImportObjectService flow asks for: task names, the row query and its count, the
 * repository, the HPQC and qTest ids and the per-row createObject. For each row, createObject may
 * skip a row that was already imported as a requirement module. Otherwise it creates the
 * requirement under the qTest module mapped from its HPQC father, adds the row's comment as plain
 * text and links the requirement to its mapped release. The REQ_MODULE and RELEASES mappings must
 * already be saved before this runs, so the caller imports modules and releases first.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcReqReleasesRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcRequirementRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestRequirementConnector;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;

import java.util.List;

import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.services.requirement.model.Requirement;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ImportRequirementService extends ImportObjectService<Requirement> {

	private static final Logger LOG = LogUtil.getLogger();
	
	@Autowired
	private QTestRequirementConnector qTestRequirementConnector;
	
	@Autowired
	private MapHpqcQTestRepository mapHpqcQTestRepository;
	
	@Autowired
	private HpqcRequirementRepository hpqcRequirementRepository;
	
	@Autowired
	private HpqcReqReleasesRepository reqReleasesRepository;

	@Override
	protected String getImportObjectTaskName(DataObject object) {
		return "Import Requirement [" + object.asString("rq_req_name") + "]";
	}
	
	@Override
	protected String getComment(DataObject object) {
		return object.asString("rq_dev_comments");
	}
	
	@Override
	protected String getTableName() {
		return "REQ";
	}

	@Override
	protected String getTaskName() {
		return "Import requirements";
	}

	@Override
	protected String getQuery() {
		// Rows with a negative rq_father_id are left out. Sorting by rq_req_path puts any path
		// before every longer path that starts with it.
		return "select * from #req where rq_father_id >= 0 order by rq_req_path asc";
	}

	@Override
	protected String getCountQuery() {
		// Must use the same filter as getQuery so the progress total equals the number of rows
		// actually processed.
		return "select count(*) from #req where rq_father_id >= 0";
	}

	@Override
	protected Object[] getArguments() {
		// Neither query has placeholders, so no arguments are bound.
		return new Object[0];
	}

	@Override
	protected HpqcJdbcCrudRepository<DataObject> getRepository() {
		return hpqcRequirementRepository;
	}
	
	@Override
	protected void onQueryAndExecute(HpqcJdbcCrudRepository repository, ExecuteRequest executeRequest) {
		repository.queryAndExecuteAsync(executeRequest);
	}

	@Override
	protected Requirement createObject(QTestConfig config, ImportConfig mapping, DataObject dataObject, int objectId,
			List<QtestField> fields, String comment) throws Exception {
		
		String hpqcProjectId = mapping.getHpqcProject().getId();
		// If importReqModuleAsSubReq option is set, we import requirement module as sub requirement.
		// Otherwise, we import it like normal requirement in REQ table.
		Long qTestId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "REQ_MODULE", objectId);
		Integer requirementTypeId = dataObject.asInteger("rq_type_id");
		// The row is skipped only when it is already mapped as a module and either its type id is
		// 1 or the sub-requirement option is off. An unmapped row, or a mapped row of another type
		// with the option on, goes on to be created as a requirement.
		if (qTestId != null 
			&& (requirementTypeId == 1 || !appConfig.isImportReqModuleAsSubReq())) {
			LOG.debug("Reject import requirement module as sub requirement for qcId: {}. qTestId: {}, reqType: {}, importReqModuleAsSubReq: {}", 
					objectId, qTestId, requirementTypeId, appConfig.isImportReqModuleAsSubReq());
			return null;
		}
		Integer fatherId   = dataObject.asInteger("rq_father_id");
		String name        = dataObject.asString("rq_req_name");
		Integer order      = dataObject.asInteger("rq_order_id");
		String author      = dataObject.asString("rq_req_author");
		
		// This looks up the father's qTest module id; the result may be null and is passed as it
		// is to the connector.
		Long qTestFatherId  = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "REQ_MODULE", fatherId);
		
		List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);

		Requirement requirement = new Requirement()
										.withName(name)
										.withOrder(order)
										.withFieldValues(fieldValues);
		long projectId  = mapping.getImportSetting().getProject().getId();
		
		// The resolved author config is used for the requirement, its comment and its release
		// link, so all three are created under the same qTest identity.
		QTestConfig reqAuthorQTestConfig = resolveQTestConfig(author, config);
		
		requirement = qTestRequirementConnector.createRequirement(reqAuthorQTestConfig, projectId, requirement, qTestFatherId);
		
		if (comment != null) {
			// HPQC comments are HTML, so they are converted to text first. The comment is posted
			// only if some non-whitespace text remains.
			comment = Strings.html2TextWithSpace(comment);
			if (StringUtils.hasText(comment)) {
				qTestRequirementConnector.addComment(reqAuthorQTestConfig, projectId, requirement.getId(), comment);
			}
		}
		
		// The release link is made only when both lookups succeed. The first gets the HPQC release
		// of this requirement, and the second maps that release to its qTest id. The variable is
		// reused, so after the second lookup it holds the qTest id.
		Long requirementId = Long.valueOf(getHpqcObjectId(dataObject));
		Long releaseId = reqReleasesRepository.findReleaseId(hpqcProjectId, requirementId);
		if (releaseId != null) {
			releaseId = mapHpqcQTestRepository.findQTestId(hpqcProjectId, "RELEASES", releaseId.toString());
			if (releaseId != null) {
				qTestRequirementConnector.createArtifactLink(reqAuthorQTestConfig, projectId, releaseId, requirement.getId());
			}
		}
		return requirement;
	}

	@Override
	protected int getHpqcObjectId(DataObject dataObject) {
		// This is the HPQC key under which the created requirement's qTest id is recorded, and its
		// string form is used for the release lookup above.
		return dataObject.asInteger("rq_req_id");
	}

	@Override
	protected long getQtestObjectId(Requirement requirement) {
		return requirement.getId();
	}

}
