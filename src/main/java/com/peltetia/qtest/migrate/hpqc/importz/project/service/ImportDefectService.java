/*
 * Supplies the HPQC-bug-specific pieces that ImportObjectService needs to migrate defects: the BUG
 * table name, the queries over #bug, the summary and comment columns, and the step that creates
 * one defect per row. createObject builds the field values, creates the defect with a config
 * resolved from the bg_detected_by author, posts the text form of bg_dev_comments, and records the
 * HPQC-to-qTest id pair under "BUG". Module fields take their value mapping from "ALL_LISTS"
 * instead of the inherited type.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.analyze.field.model.QtestField;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcBugRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcJdbcCrudRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.artifact.provider.DefectProvider;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestDefectConnector;

import java.util.List;

import org.qas.qtest.api.internal.model.DataType;
import org.qas.qtest.api.internal.model.Field;
import org.qas.qtest.api.internal.model.FieldValue;
import org.qas.qtest.api.services.defect.model.Defect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Import qTest defects from HPQC.
 */
@Service
public class ImportDefectService extends ImportObjectService<Defect> {

    @Autowired
    private HpqcBugRepository hpqcBugRepository;

    @Autowired
    private QTestDefectConnector qTestDefectConnector;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Override
    protected String getImportObjectTaskName(DataObject dataObject) {
        return formatTaskName("Import defect [%s]", dataObject.asString("bg_summary"));
    }

    @Override
    protected String getComment(DataObject dataObject) {
        return dataObject.asString("bg_dev_comments");
    }

    @Override
    protected String getTableName() {
        return "BUG";
    }

    @Override
    protected String getTaskName() {
        return "Import defects";
    }

    @Override
    protected String getQuery() {
        // Rows come back in bg_bug_id order, so defects are created in HPQC id order; the query
        // has no placeholders, which is why getArguments returns an empty array.
        return "select * from #bug order by bg_bug_id";
    }

    @Override
    protected String getCountQuery() {
        return "select count(*) from #bug";
    }

    @Override
    protected Object[] getArguments() {
        return new Object[]{};
    }

    @Override
    protected HpqcJdbcCrudRepository<DataObject> getRepository() {
        return hpqcBugRepository;
    }


    @Override
    protected Defect createObject(QTestConfig qTestConfig, ImportConfig mapping, final DataObject dataObject, final int objectId,
                                  List<QtestField> fields, String comment) throws Exception {

        String hpqcProjectId = mapping.getHpqcProject().getId();
        long projectId = mapping.getProjectId();
        List<FieldValue> fieldValues = getFieldValues(hpqcProjectId, dataObject, fields);

        Defect defect = new Defect().withFieldValues(fieldValues);
        String author = dataObject.asString("bg_detected_by");

        // The defect is created with the config resolved for its HPQC author, while the comment
        // below is added with the qTestConfig passed in.
        QTestConfig defectAuthorQTestConfig = resolveQTestConfig(author, qTestConfig);
        defect = qTestDefectConnector.createDefect(defectAuthorQTestConfig, projectId, defect);

        // A null defect from the connector skips both the comment and the mapping. The comment is
        // HTML converted to text, and a result with no text after conversion, such as "<p> </p>",
        // is not posted.
        if (defect != null && comment != null) {
            comment = Strings.html2TextWithSpace(comment);
            if (StringUtils.hasText(comment)) {
                qTestDefectConnector.addComment(qTestConfig, projectId, defect.getId(), comment);
            }
        }

        if (null != defect) {
            // Saves (hpqcProjectId, "BUG", bg_bug_id) -> qTest defect id in the shared mapping
            // repository, the same store other import steps read with findQTestId.
            mapHpqcQTestRepository.save(hpqcProjectId, "BUG", getHpqcObjectId(dataObject), defect.getId());
        }
        return defect;
    }

    @Override
    protected int getHpqcObjectId(DataObject dataObject) {
        return dataObject.asInteger("bg_bug_id");
    }

    @Override
    protected long getQtestObjectId(Defect defect) {
        return defect.getId();
    }

    @Override
    protected String getMapObjectType(Field qTestField, HpqcField field, DataType dataType) {
        // Module fields resolve their values against the "ALL_LISTS" mapping type; every other
        // field uses the superclass choice.
        if(DefectProvider.isModuleField(qTestField)) {
            return "ALL_LISTS";
        }
        return super.getMapObjectType(qTestField, field,  dataType);
    }

}
