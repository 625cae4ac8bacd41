/*
 * Implements ConsoleLog on java.util.logging. Each message is written through one shared Logger,
 * with a one-letter level prefix and the tag in front.
 */
package com.draratro.csx.enclave.client.consolelog;

import java.util.logging.Logger;

/**
 * Standard logging utility using java.util.logging
 */
public class JavaUtilLogger implements ConsoleLog {
    private static final String className = JavaUtilLogger.class.getName();
    /**
     * Static, so every instance writes to the same Logger named after this class.
     */
    private static final Logger logger = Logger.getLogger(className);

    /**
     * For example, ("W", "Net", "timeout") gives "W/Net: timeout".
     */
    private String formatLine(String prefix, String tag, String message) {
        return prefix + "/" + tag + ": " + message;
    }

    @Override
    public void verbose(String tag, String message) {
        // Verbose and debug map to FINER and FINE, which java.util.logging drops under its default
        // INFO level unless configured otherwise.
        logger.finer(formatLine("V", tag, message));
    }

    @Override
    public void debug(String tag, String message) {
        logger.fine(formatLine("D", tag, message));
    }

    @Override
    public void info(String tag, String message) {
        logger.info(formatLine("I", tag, message));
    }

    @Override
    public void warning(String tag, String message) {
        logger.warning(formatLine("W", tag, message));
    }

    @Override
    public void error(String tag, String message) {
        logger.severe(formatLine("E", tag, message));
    }
}
