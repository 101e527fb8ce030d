package com.peltetia.qtest.migrate.hpqc.importz.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.peltetia.qtest.migrate.TaskWatcher;
import com.peltetia.qtest.migrate.hpqc.analyze.user.service.AnalyzeUserService;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.User;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestLoginConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.qas.api.AuthServiceException;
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

import qtest.standin.QTestStandIn;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.datasource.url=jdbc:hsqldb:mem:import-user",
        "hpqc.location=target/import-user", "qtest.username=admin", "qtest.password=secret"})
@AutoConfigureMockMvc
public class ImportUserTest {

    private static QTestStandIn qTest;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AbstractSubscribableChannel brokerChannel;

    @Autowired
    private AnalyzeUserService analyzeUserService;

    @Autowired
    private QTestLoginConnector qTestLoginConnector;

    @BeforeClass
    public static void startQTest() throws Exception {
        qTest = QTestStandIn.start(0, "admin", "secret");
        System.setProperty("qtest.url", qTest.getUrl());
        File users = new File("target/import-user/users.csv");
        FileUtils.writeLines(users, Arrays.asList("USER_NAME,FULL_NAME,EMAIL", "ann,Ann Lee Smith,ann@example.com",
                "bo,,bo@example.com", "carol,Carol Clark,"));
    }

    @AfterClass
    public static void stopQTest() {
        System.clearProperty("qtest.url");
        qTest.stop();
    }

    @Test
    public void createsTheUsersWithAnEmailInQTest() throws Exception {
        TaskWatcher watcher = new TaskWatcher(brokerChannel);
        mockMvc.perform(post("/analyze-user").param("fileName", "users.csv"))
                .andExpect(model().attributeHasNoErrors("fileName"));
        watcher.awaitRedirect();

        Map<String, Object> page = mockMvc.perform(get("/import-user")).andReturn().getModelAndView().getModel();
        assertThat(userNames(page.get("users"))).containsOnly("ann", "bo");
        assertThat(userNames(page.get("errorUsers"))).containsOnly("carol");

        watcher.reset();
        mockMvc.perform(post("/import-user"));
        watcher.awaitRedirect();

        // the full name splits at its first space; a blank one gives the user name for both parts
        assertThat(qTest.store().users()).extracting(user -> user.get("email") + " " + user.get("first_name") + "|"
                + user.get("last_name")).containsOnly("ann@example.com Ann|Lee Smith", "bo@example.com bo|bo");
        page = mockMvc.perform(get("/import-user")).andReturn().getModelAndView().getModel();
        assertThat((List<User>) page.get("users")).extracting(User::getStatus).containsOnly("Imported successfully");
    }

    @Test
    public void turnsAwayAnEmptyOrUnknownFileName() throws Exception {
        mockMvc.perform(post("/analyze-user").param("fileName", ""))
                .andExpect(model().attributeHasFieldErrorCode("fileName", "fileName", "user.file.empty"));
        mockMvc.perform(post("/analyze-user").param("fileName", "missing.csv"))
                .andExpect(model().attributeHasFieldErrorCode("fileName", "fileName", "user.file.not.found"));
    }

    @Test
    public void refusesAFileOutsideTheLocation() throws Exception {
        FileUtils.writeLines(new File("target/outside.csv"), Arrays.asList("USER_NAME,FULL_NAME,EMAIL"));

        assertThatThrownBy(() -> analyzeUserService.analyzeUsers("../outside.csv"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    public void refusesAWrongQTestPassword() {
        QTestConfig config = new QTestConfig().setServerUrl(qTest.getUrl()).setUsername("admin").setPassword("wrong");

        assertThatThrownBy(() -> qTestLoginConnector.getAuthenticationToken(config)).isInstanceOf(AuthServiceException.class);
    }

    private static List<String> userNames(Object users) {
        List<String> names = new ArrayList<>();
        for (User user : (List<User>) users) {
            names.add(user.getUserName());
        }
        return names;
    }
}
