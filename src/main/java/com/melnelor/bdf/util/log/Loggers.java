/*
 * Sends error messages, and exceptions with their stack traces, to one shared SLF4J logger named
 * com.melnelor.
 */
package com.melnelor.bdf.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志
 */
public class Loggers {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.melnelor");

    public static void error(String message) {
        LOGGER.error(message);
    }

    public static void error(Throwable ex) {
        LOGGER.error(ex.getMessage(), ex);
    }
}
