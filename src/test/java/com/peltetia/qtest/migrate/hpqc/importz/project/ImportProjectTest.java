/*
 * Runs the whole migration against a qTest server from QTestStandIn, started with the same admin
 * credentials as the Spring properties, and then inspects what that server stored. @BeforeClass
 * starts the server and points qtest.url at it through a system property. It also writes three
 * sample project files and a users file. The first @Before runs four tasks in a fixed order, each
 * awaited through a TaskWatcher, and caches the stored project ids by name. The tests then read
 * projects, objects, fields and users from the server's Store.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.peltetia.qtest.migrate.QcpFixture;
import com.peltetia.qtest.migrate.TaskWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import qtest.standin.QTestStandIn;
import qtest.standin.Store;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.datasource.url=jdbc:hsqldb:mem:import-project",
        "hpqc.location=target/import-project", "app.work-dir=target/import-project",
        "qtest.username=admin", "qtest.password=secret"})
@AutoConfigureMockMvc
public class ImportProjectTest {

    // Static so the one server and its Store outlive the per-test instances JUnit creates.
    private static QTestStandIn qTest;

    private static Store store;

    // Filled only after every task has finished, so it also marks the import as done.
    private static Map<String, Long> projectIds;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AbstractSubscribableChannel brokerChannel;

    @BeforeClass
    public static void startQTest() throws Exception {
        qTest = QTestStandIn.start(0, "admin", "secret");
        store = qTest.store();
        // Set before the Spring context is built for the first test instance, so the application
        // picks up the server's URL.
        System.setProperty("qtest.url", qTest.getUrl());
        QcpFixture.sampleProject("alpha").write(new File("target/import-project/alpha.qcp"));
        QcpFixture.sampleProject("beta").write(new File("target/import-project/beta.qcp"));
        QcpFixture gamma = QcpFixture.sampleProject("gamma");
        // no run status field
        gamma.table("SYSTEM_FIELD").getRows().removeIf(row -> "RN_STATUS".equals(row[3]));
        gamma.write(new File("target/import-project/gamma.qcp"));
        // Input for the /analyze-user task run first in importProjects.
        QcpFixture.usersFile(new File("target/import-project/users.csv"));
    }

    @AfterClass
    public static void stopQTest() {
        // Cleared so later test classes in the same JVM do not inherit this server's URL.
        System.clearProperty("qtest.url");
        qTest.stop();
    }

    /**
     * Imports the users, then alpha with everything, beta without test runs, defects and
     * attachments, and gamma's test runs.
     */
    @Before
    public void importProjects() throws Exception {
        // A failing task leaves projectIds null, so the next test runs the whole import again.
        if (projectIds != null) {
            return;
        }
        // Users are analysed and imported before the projects. The Assigned To check later expects
        // a stored qTest user id.
        run(post("/analyze-user").param("fileName", "users.csv"));
        run(post("/import-user"));
        run(post("/analyze-project").param("files", "alpha.qcp", "beta.qcp", "gamma.qcp"));
        // hpqcProjectId 0, 1 and 2 are paired with the names Alpha, Beta and Gamma. Any include
        // flag not sent is off, so Beta gets only test cases and requirements, and Gamma only test
        // runs.
        run(post("/import-project")
                .param("projects[0].hpqcProjectId", "0").param("projects[0].projectName", "Alpha")
                .param("projects[0].includeTestCase", "true").param("projects[0].includeRequirement", "true")
                .param("projects[0].includeTestRun", "true").param("projects[0].includeDefect", "true")
                .param("projects[0].includeAttachment", "true")
                .param("projects[1].hpqcProjectId", "1").param("projects[1].projectName", "Beta")
                .param("projects[1].includeTestCase", "true").param("projects[1].includeRequirement", "true")
                .param("projects[2].hpqcProjectId", "2").param("projects[2].projectName", "Gamma")
                .param("projects[2].includeTestRun", "true"));
        projectIds = new HashMap<>();
        // The id is read through Number because the Store may hold it as Integer or Long.
        for (Map<String, Object> project : store.projects()) {
            projectIds.put((String) project.get("name"), ((Number) project.get("id")).longValue());
        }
    }

    @Test
    public void importsEachKindOfObjectUnderItsParent() {
        assertThat(projectIds).containsOnlyKeys("Alpha", "Beta", "Gamma");
        long alpha = projectIds.get("Alpha");

        // Releases are checked in order, while the other names are checked as sets.
        assertThat(names(alpha, "releases")).containsExactly("alpha Release 1", "alpha Release 2");
        assertThat(names(alpha, "requirements")).containsOnly("User can log in", "Cart shows the total");
        assertThat(names(alpha, "test-cases")).containsOnly("Log in", "Check out");
        assertThat(store.objects(alpha, "test-logs")).hasSize(2);
        assertThat(store.objects(alpha, "defects")).hasSize(2);
        assertThat(store.objects(alpha, "attachments")).hasSize(8);
        assertThat(store.objects(alpha, "members")).hasSize(2);
        assertThat(store.objects(alpha, "links")).isNotEmpty();

        assertThat(store.objects(alpha, "requirements")).extracting(this::parentName).containsOnly("alpha Shop");
        // A build points to its release through a nested release.id, which name() resolves to the
        // release's name.
        assertThat(store.objects(alpha, "builds")).extracting(build -> name(((Map<?, ?>) build.get("release")).get("id")))
                .containsExactly("alpha Release 1", "alpha Release 2");
        assertThat(store.objects(alpha, "test-suites")).extracting(this::parentName)
                .containsOnly("alpha Sprint 1", "alpha Regression");
        assertThat(store.objects(alpha, "test-runs")).extracting(this::parentName).containsOnly("Smoke", "Full regression");
        assertThat(store.objects(alpha, "test-logs")).extracting(this::parentName).containsOnly("Log in", "Check out");
    }

    @Test
    public void mapsHpqcValuesToQTestValues() {
        long alpha = projectIds.get("Alpha");
        Map<String, Object> defect = store.objects(alpha, "defects").get(0);
        Map<String, Object> values = fieldValues(alpha, "defects", defect);

        assertThat(values.get("Summary")).isEqualTo("Login fails for long passwords");
        // list values become the ids of the allowed values, users, releases and modules their qTest ids
        assertThat(allowedValueLabel(alpha, "defects", "Status", values.get("Status"))).isEqualTo("Closed");
        assertThat(values.get("Assigned To")).isEqualTo(userId("bob@example.com"));
        assertThat(name(values.get("Affected Release/Build"))).isEqualTo("alpha Release 1");
        assertThat(name(values.get("Module"))).isEqualTo("alpha Login");
        // Dates are stored as ISO text with a +0000 offset at midnight.
        assertThat(values.get("Detected on Date")).isEqualTo("2019-01-16T00:00:00+0000");

        // HPQC run statuses become qTest's execution statuses
        List<Object> statuses = new ArrayList<>();
        for (Map<String, Object> run : store.objects(alpha, "test-runs")) {
            statuses.add(allowedValueLabel(alpha, "test-runs", "Status", fieldValues(alpha, "test-runs", run).get("Status")));
        }
        assertThat(statuses).containsOnly("Passed", "Failed");

        // a project without a run status field still gets its runs
        assertThat(store.objects(projectIds.get("Gamma"), "test-runs")).hasSize(2);
    }

    @Test
    public void importsCalledTestCasesAsCallingSteps() {
        long alpha = projectIds.get("Alpha");
        Map<String, Object> checkOut = null;
        for (Map<String, Object> testCase : store.objects(alpha, "test-cases")) {
            if ("Check out".equals(testCase.get("name"))) {
                checkOut = testCase;
            }
        }
        List<Object> calledTestCases = new ArrayList<>();
        for (Object step : (List<?>) checkOut.get("test_steps")) {
            Map<?, ?> called = (Map<?, ?>) ((Map<?, ?>) step).get("called_test_case");
            // Steps without a called test case add null. The expected list therefore says that
            // only the second of the three steps calls Log in.
            calledTestCases.add(null == called ? null : name(called.get("id")));
        }
        assertThat(calledTestCases).containsExactly(null, "Log in", null);
    }

    @Test
    public void leavesOutWhatTheImportSettingExcludes() {
        long beta = projectIds.get("Beta");

        assertThat(store.objects(beta, "requirements")).hasSize(2);
        assertThat(store.objects(beta, "test-cases")).hasSize(2);
        assertThat(store.objects(beta, "test-runs")).isEmpty();
        assertThat(store.objects(beta, "test-logs")).isEmpty();
        assertThat(store.objects(beta, "defects")).isEmpty();
        assertThat(store.objects(beta, "attachments")).isEmpty();
    }

    // A new watcher is registered before each request, and only the task's REDIRECT is awaited;
    // the HTTP status of the request is not checked.
    private void run(MockHttpServletRequestBuilder request) throws Exception {
        TaskWatcher watcher = new TaskWatcher(brokerChannel);
        mockMvc.perform(request);
        watcher.awaitRedirect();
    }

    private List<Object> names(long projectId, String type) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> object : store.objects(projectId, type)) {
            names.add(object.get("name"));
        }
        return names;
    }

    private Object name(Object id) {
        // The id may arrive as a number or a string, so it is parsed from its text; a null or
        // unknown id gives null.
        Map<String, Object> object = null == id ? null : store.get(Long.parseLong(id.toString()));
        return null == object ? null : object.get("name");
    }

    private Object parentName(Map<String, Object> object) {
        return name(object.get("parent_id"));
    }

    /**
     * The object's field values by field label.
     */
    private Map<String, Object> fieldValues(long projectId, String type, Map<String, Object> object) {
        // Field ids are keyed by their text, so a field_id of any numeric type finds its label.
        Map<Object, Object> labels = new HashMap<>();
        for (Map<String, Object> field : store.fields(projectId, type)) {
            labels.put(field.get("id").toString(), field.get("label"));
        }
        Map<String, Object> values = new HashMap<>();
        for (Object property : (List<?>) object.get("properties")) {
            Map<?, ?> value = (Map<?, ?>) property;
            // Values are keyed by field label, such as Status; a property whose field id is
            // unknown lands under a null key.
            values.put((String) labels.get(value.get("field_id").toString()), value.get("field_value"));
        }
        return values;
    }

    private Object allowedValueLabel(long projectId, String type, String label, Object value) {
        for (Map<String, Object> field : store.fields(projectId, type)) {
            if (label.equals(field.get("label"))) {
                for (Object allowedValue : (List<?>) field.get("allowed_values")) {
                    // The allowed value's value is turned into text before comparing, so the field
                    // value must be a string to match. If no field or value matches, the method
                    // returns null.
                    if (((Map<?, ?>) allowedValue).get("value").toString().equals(value)) {
                        return ((Map<?, ?>) allowedValue).get("label");
                    }
                }
            }
        }
        return null;
    }

    private String userId(String email) {
        for (Map<String, Object> user : store.users()) {
            if (email.equals(user.get("email"))) {
                // Returned as text, the form in which user field values are compared above.
                return user.get("id").toString();
            }
        }
        return null;
    }
}
