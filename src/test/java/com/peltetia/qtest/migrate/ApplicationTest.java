/*
 * Starts the whole application on a random port against an in-memory HSQLDB database. It checks
 * that GET /version answers with the value of the project.version system property.
 */
package com.peltetia.qtest.migrate;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:hsqldb:mem:application-test")
public class ApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    public void startsOnHsqldbAndAnswersItsVersion() {
        Map<?, ?> version = restTemplate.getForObject("/version", Map.class);

        // If project.version is not set for the test JVM, the expected value is null, so the
        // answer must then lack a version.
        assertThat(version.get("version")).isEqualTo(System.getProperty("project.version"));
    }
}
