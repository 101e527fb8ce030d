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
import java.util.ArrayList;
import java.util.List;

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

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AbstractSubscribableChannel brokerChannel;

    @BeforeClass
    public static void exportProjects() throws Exception {
        QcpFixture.sampleProject("alpha").write(new File("target/analyze-project/alpha.qcp"));
        QcpFixture.sampleProject("beta").write(new File("target/analyze-project/beta.qcp"));
    }

    @Test
    public void analysesTheTickedFilesAndListsTheirFields() throws Exception {
        TaskWatcher watcher = new TaskWatcher(brokerChannel);
        mockMvc.perform(post("/analyze-project").param("files", "alpha.qcp", "beta.qcp")).andExpect(status().isOk());
        watcher.awaitRedirect();

        String json = mockMvc.perform(get("/field.json")).andReturn().getResponse().getContentAsString();
        JsonNode projects = new ObjectMapper().readTree(json);

        List<String> names = new ArrayList<>();
        for (JsonNode project : projects) {
            names.add(project.path("importSetting").path("project").path("name").asText());
            assertThat(project.path("users").findValuesAsText("name")).containsOnly("alice", "bob");
            assertThat(project.path("fields").findValuesAsText("qtestFieldName")).contains("Status", "Severity");
        }
        assertThat(names).containsOnly("alpha", "beta");
    }
}
