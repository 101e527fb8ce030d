package com.peltetia.qtest.migrate.hpqc.analyze.project;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * The analysis job on PostgreSQL (database qtest_migrate, user qtest, see .ci/postgres).
 */
@SpringBootTest(properties = {"database.vendor=postgresql",
        "spring.datasource.url=jdbc:postgresql://localhost:5432/qtest_migrate",
        "spring.datasource.username=qtest", "spring.datasource.password=qtest",
        "hpqc.location=target/analyze-project", "app.work-dir=target/analyze-project", "qtest.url=http://localhost:1"})
public class AnalyzeProjectOnPostgresTest extends AnalyzeProjectTest {
}
