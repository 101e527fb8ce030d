package com.peltetia.qtest.migrate.common.util;

import java.util.ArrayList;
import java.util.List;

public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * Table and column names come from the exported schema. A "#" prefix stays for the project
     * prefix; every other character that is not a letter, digit or underscore becomes "_".
     */
    public static String buildName(String name) {
        return name.trim().replaceAll("[^A-Za-z0-9_#]", "_");
    }

    /**
     * Joins script lines into statements that end with ";". Blank lines and "--" comments are
     * skipped; a last statement without ";" is kept.
     */
    public static List<String> getStatements(List<String> lines) {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            statement.append(statement.length() > 0 ? " " : "").append(trimmed);
            if (trimmed.endsWith(";")) {
                statement.setLength(statement.length() - 1);
                statements.add(statement.toString());
                statement.setLength(0);
            }
        }
        if (statement.length() > 0) {
            statements.add(statement.toString());
        }
        return statements;
    }
}
