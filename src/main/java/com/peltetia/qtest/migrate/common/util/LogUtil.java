package com.peltetia.qtest.migrate.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Logger named after the class that calls this method, so a static field needs no class
     * literal.
     */
    public static Logger getLogger() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] this method, [2] the caller
        return LoggerFactory.getLogger(stackTrace[2].getClassName());
    }
}
