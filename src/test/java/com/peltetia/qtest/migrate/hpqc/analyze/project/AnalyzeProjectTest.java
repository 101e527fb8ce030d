/*
 * Writes two sample HPQC project files and runs the project analysis task once for both through
 * /analyze-project. It waits for the task's REDIRECT message and then reads the per-project JSON
 * from /field.json. Every test only inspects that cached JSON. The results live in static fields
 * because JUnit builds a new instance per test. analysedBy records which class ran the analysis,
 * so a subclass run in the same JVM against another database repeats it.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltetia.qtest.migrate.QcpFixture;
import com.peltetia.qtest.migrate.TaskWatcher;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.datasource.url=jdbc:hsqldb:mem:analyze-project",
        "hpqc.location=target/analyze-project", "app.work-dir=target/analyze-project", "qtest.url=http://localhost:1"})
@AutoConfigureMockMvc
public class AnalyzeProjectTest {

    // Compared with getClass() rather than used as a plain flag, so each concrete test class
    // analyses once on its own data source.
    private static Class<?> analysedBy;

    // Project JSON keyed by importSetting.project.name, filled by the first @Before of each class.
    private static Map<String, JsonNode> projects;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AbstractSubscribableChannel brokerChannel;

    @BeforeClass
    public static void exportProjects() throws Exception {
        // Files go into the directory set as hpqc.location, where the task looks them up by the
        // names posted below.
        QcpFixture.sampleProject("alpha").write(new File("target/analyze-project/alpha.qcp"));
        QcpFixture beta = QcpFixture.sampleProject("beta");
        // a test set that opens before the first release and closes after the last one
        beta.table("CYCLE").row(3, 2, null, 1, "Long run", null, null, day("2018-12-01"), day("2019-08-01"));
        // no list has the test type's logical name, and no list item is named TestType
        for (Object[] row : beta.table("LISTS").getRows()) {
            if ("hp.qc.test-type".equals(row[5])) {
                row[5] = null;
            }
        }
        beta.write(new File("target/analyze-project/beta.qcp"));
    }

    @Before
    public void analyseTheTickedFiles() throws Exception {
        // Later test instances of the same class reuse the stored projects.
        if (analysedBy == getClass()) {
            return;
        }
        // Built before the POST so the REDIRECT cannot be sent before the interceptor is on the
        // channel.
        TaskWatcher watcher = new TaskWatcher(brokerChannel);
        mockMvc.perform(post("/analyze-project").param("files", "alpha.qcp", "beta.qcp")).andExpect(status().isOk());
        watcher.awaitRedirect();

        // Read only after the redirect, when the analysis has finished writing its results.
        String json = mockMvc.perform(get("/field.json")).andReturn().getResponse().getContentAsString();
        projects = new HashMap<>();
        for (JsonNode project : new ObjectMapper().readTree(json)) {
            projects.put(project.path("importSetting").path("project").path("name").asText(), project);
        }
        // Set last, so an exception above leaves the next test to retry the analysis.
        analysedBy = getClass();
    }

    @Test
    public void listsEachAnalysedProjectWithItsUsersAndFields() {
        assertThat(projects.keySet()).containsOnly("alpha", "beta");
        for (JsonNode project : projects.values()) {
            // Both sample projects are expected to carry the same two users.
            assertThat(project.path("users").findValuesAsText("name")).containsOnly("alice", "bob");
            assertThat(project.path("fields").findValuesAsText("qtestFieldName")).contains("Status", "Severity");
        }
    }

    @Test
    public void convertsEachKindOfHpqcField() {
        Map<String, JsonNode> fields = fields("alpha");

        assertField(fields.get("BG_STATUS"), "Status", "List", "Number", "New", "Closed");
        assertField(fields.get("BG_SUBJECT"), "Module", "List", "Module", "alpha Login", "Checkout");
        assertField(fields.get("RQ_TYPE_ID"), "Type", "List", "Number", "Folder", "Functional", "Business");
        assertField(fields.get("TS_TYPE"), "Type", "List", "Number", "MANUAL", "QUICKTEST_TEST");
        assertField(fields.get("CY_ENVIRONMENT"), "Environment", "List", "Number", "Windows / Chrome", "Linux / Firefox");
        assertField(fields.get("BG_RESPONSIBLE"), "Assigned To", "UserList", "UserList");
        assertField(fields.get("BG_DETECTED_IN_REL"), "Affected Release/Build", "List", "AffectedRelease");
        assertField(fields.get("BG_TARGET_REL"), "Target Release/Build", "List", "TargetRelease");
        assertField(fields.get("BG_DETECTION_DATE"), "Detected on Date", "Date", "DateTime");
        assertField(fields.get("TS_ESTIMATE_DEVTIME"), "Estimated DevTime", "Number", "Number");
        assertField(fields.get("RQ_USER_01"), "Source", "TextBox", "LongText");
        assertField(fields.get("TS_USER_01"), "Automation Notes", "Editor", "LongText");
        // a system column keeps its qTest field; any other becomes a custom field
        assertThat(fields.get("BG_STATUS").path("createCustomField").asBoolean()).isFalse();
        assertThat(fields.get("RQ_USER_01").path("createCustomField").asBoolean()).isTrue();
        // A column left out of the analysed fields has no key in the map built by fields().
        assertThat(fields).doesNotContainKey("BG_USER_02");
        // with no test type list the field is kept, without values
        assertField(fields("beta").get("TS_TYPE"), "Type", "List", "Number");
    }

    // For beta the test set's 2018-12-01 minus ten days gives 2018-11-21, and its 2019-08-01 plus
    // ten gives 2019-08-11. Both lie outside alpha's release-based range.
    @Test
    public void padsTheProjectDatesFromReleasesAndTestSets() {
        // releases run from 2019-01-07 to 2019-06-28; the offset adds ten days on each side
        assertDates(projects.get("alpha"), "2018-12-28", "2019-07-08");
        // a test set that opens earlier and closes later widens the range
        assertDates(projects.get("beta"), "2018-11-21", "2019-08-11");
    }

    // Keys each analysed field by its HPQC column name, such as BG_STATUS; a later field with the
    // same column replaces an earlier one.
    private static Map<String, JsonNode> fields(String project) {
        Map<String, JsonNode> fields = new HashMap<>();
        for (JsonNode field : projects.get(project).path("fields")) {
            fields.put(field.path("hpqcField").path("sfColumnName").asText(), field);
        }
        return fields;
    }

    private static void assertField(JsonNode field, String label, String dataType, String attributeType,
                                    String... allowedValues) {
        assertThat(field.path("qtestFieldName").asText()).isEqualTo(label);
        assertThat(field.path("field").path("data_type_name").asText()).isEqualTo(dataType);
        assertThat(field.path("field").path("attribute_type").asText()).isEqualTo(attributeType);
        // Labels are compared in order; passing no allowed values asserts the field has none, as
        // for beta's TS_TYPE.
        assertThat(field.path("field").path("allowed_values").findValuesAsText("label")).containsExactly(allowedValues);
    }

    private static void assertDates(JsonNode project, String start, String end) {
        JsonNode setting = project.path("importSetting");
        // Only the date prefix is compared, so any time or zone suffix in the stored value is
        // ignored.
        assertThat(setting.path("minReleaseStartDate").asText()).startsWith(start);
        assertThat(setting.path("maxReleaseEndDate").asText()).startsWith(end);
    }

    private static Date day(String isoDate) {
        // Midnight UTC keeps the fixture dates from shifting with the JVM's default time zone.
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant());
    }
}
