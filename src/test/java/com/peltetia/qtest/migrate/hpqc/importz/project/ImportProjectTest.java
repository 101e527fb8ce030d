package com.peltetia.qtest.migrate.hpqc.importz.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.peltetia.qtest.migrate.QcpFixture;
import com.peltetia.qtest.migrate.TaskWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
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

    private static QTestStandIn qTest;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AbstractSubscribableChannel brokerChannel;

    @BeforeClass
    public static void startQTest() throws Exception {
        qTest = QTestStandIn.start(0, "admin", "secret");
        System.setProperty("qtest.url", qTest.getUrl());
        QcpFixture.sampleProject("alpha").write(new File("target/import-project/alpha.qcp"));
        QcpFixture.usersFile(new File("target/import-project/users.csv"));
    }

    @AfterClass
    public static void stopQTest() {
        System.clearProperty("qtest.url");
        qTest.stop();
    }

    @Test
    public void importsTheAnalysedProjectWithEachKindOfObjectUnderItsParent() throws Exception {
        run(post("/analyze-user").param("fileName", "users.csv"));
        run(post("/import-user"));
        run(post("/analyze-project").param("files", "alpha.qcp"));
        run(post("/import-project").param("projects[0].hpqcProjectId", "0").param("projects[0].projectName", "Alpha")
                .param("projects[0].includeTestCase", "true").param("projects[0].includeRequirement", "true")
                .param("projects[0].includeTestRun", "true").param("projects[0].includeDefect", "true")
                .param("projects[0].includeAttachment", "true"));

        Store store = qTest.store();
        assertThat(store.projects()).extracting(project -> project.get("name")).containsExactly("Alpha");
        long projectId = ((Number) store.projects().get(0).get("id")).longValue();

        assertThat(names(store, projectId, "releases")).containsExactly("alpha Release 1", "alpha Release 2");
        assertThat(names(store, projectId, "builds")).containsExactly("Build 1.0.1", "Build 2.0.1");
        assertThat(names(store, projectId, "requirements")).containsOnly("User can log in", "Cart shows the total");
        assertThat(names(store, projectId, "test-cases")).containsOnly("Log in", "Check out");
        assertThat(names(store, projectId, "test-suites")).containsOnly("Smoke", "Full regression");
        assertThat(store.objects(projectId, "test-runs")).hasSize(2);
        assertThat(store.objects(projectId, "test-logs")).hasSize(2);
        assertThat(store.objects(projectId, "defects")).hasSize(2);
        assertThat(store.objects(projectId, "attachments")).hasSize(8);
        assertThat(store.objects(projectId, "members")).hasSize(2);

        for (Map<String, Object> requirement : store.objects(projectId, "requirements")) {
            assertThat(parentName(store, requirement)).isEqualTo("alpha Shop");
        }
        assertThat(store.objects(projectId, "builds"))
                .extracting(build -> store.get(((Number) ((Map<?, ?>) build.get("release")).get("id")).longValue()).get("name"))
                .containsExactly("alpha Release 1", "alpha Release 2");
        assertThat(store.objects(projectId, "test-suites")).extracting(suite -> parentName(store, suite))
                .containsOnly("alpha Sprint 1", "alpha Regression");
        assertThat(store.objects(projectId, "test-runs")).extracting(run -> parentName(store, run))
                .containsOnly("Smoke", "Full regression");
        assertThat(store.objects(projectId, "test-logs")).extracting(log -> parentName(store, log)).doesNotContainNull();
        assertThat(store.objects(projectId, "links")).isNotEmpty();
    }

    private void run(MockHttpServletRequestBuilder request) throws Exception {
        TaskWatcher watcher = new TaskWatcher(brokerChannel);
        mockMvc.perform(request);
        watcher.awaitRedirect();
    }

    private static List<Object> names(Store store, long projectId, String type) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> object : store.objects(projectId, type)) {
            names.add(object.get("name"));
        }
        return names;
    }

    private static Object parentName(Store store, Map<String, Object> object) {
        Object parentId = object.get("parent_id");
        Map<String, Object> parent = null == parentId ? null : store.get(((Number) parentId).longValue());
        return null == parent ? null : parent.get("name");
    }
}
