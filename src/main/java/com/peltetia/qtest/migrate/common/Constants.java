/*
 * Static values shared across the application: an extraction folder name, a custom-field limit, a
 * default binary MIME type, a wait limit and HTTP header names.
 */
package com.peltetia.qtest.migrate.common;

public final class Constants {

    public static final String EXTRACT_FOLDER = "extract";

    public static final int MAX_NUMBER_OF_CUSTOM_FIELDS = 20;
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    public static final int MAX_WAIT_TIME = 15 * 1_000;

    public static final String NO_PROJECT = "";

    /**
     * The private constructor prevents instances, so only the static members are used.
     */
    private Constants() {
    }

    public interface Header {
        String AUTHORIZATION = "Authorization";
        String CONTENT_TYPE = "Content-Type";
    }
}
