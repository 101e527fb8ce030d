/*
 * Boots the application on its own in-memory HSQLDB and drives it through MockMvc. One test checks
 * that the home page links to /import-project, that the user import page opens, and that each of
 * the three qTest-dependent pages shows the qTest not configured notice. The other test exercises
 * the task lock endpoints in a fixed order.
 */
package com.peltetia.qtest.migrate.common.home;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The pages with neither qTest nor the HPQC location configured, and the task lock answers.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = "spring.datasource.url=jdbc:hsqldb:mem:pages")
@AutoConfigureMockMvc
public class PagesTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    public void pagesOpenAndAskForTheMissingSettings() throws Exception {
        mockMvc.perform(get("/")).andExpect(status().isOk()).andExpect(content().string(containsString("/import-project")));
        mockMvc.perform(get("/import-user")).andExpect(status().isOk());
        // Each page must answer 200 with the notice, not an error status.
        for (String page : new String[]{"/analyze-user", "/analyze-project", "/import-project"}) {
            mockMvc.perform(get(page)).andExpect(status().isOk())
                    .andExpect(content().string(containsString("qTest is not configured")));
        }
    }

    @Test
    public void taskLocksAnswerInTheBody() throws Exception {
        // Unlocking a task name that holds no lock answers Fail in the body rather than with an
        // error status. The OK at the end depends on the lock taken in between, so these three
        // calls must stay in this order.
        mockMvc.perform(get("/tasks/unlock").param("n", "import")).andExpect(content().string("Fail"));
        mockMvc.perform(get("/tasks/lock").param("n", "import")).andExpect(status().isOk());
        mockMvc.perform(get("/tasks/unlock").param("n", "import")).andExpect(content().string("OK"));
    }
}
