package com.draratro.csx.enclave.client.consolelog;

/**
 * Logging utility with ConsoleLog, using android.util.Log if available.
 */
public class Console {
    private static final String tag = Console.class.getSimpleName();
    private static ConsoleLog delegate;

    /**
     * Log level configuration
     */
    public enum LogLevel {
        /** Lowest level */
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        /** Highest level. Disables all logs */
        SUPPRESS,
    }

    private static LogLevel level;

    static {
        try {
            // Picks the backend once at class load; on plain JVMs the android.util.Log class is
            // absent, so java.util.logging is used.
            Class.forName("android.util.Log");
            delegate = new AndroidLogger();
        } catch (ClassNotFoundException e) {
            delegate = new JavaUtilLogger();
            delegate.info(tag, "android.util.Log not found");
        }
        // default level
        level = LogLevel.WARN;
    }

    public static ConsoleLog getDelegate() {
        return delegate;
    }

    /**
     * Set the lowest log level to display
     * @param level lowest level to display
     */
    public static void setLevel(LogLevel level) {
        // Not synchronized or volatile; other threads may see the change late. A null level makes
        // isLoggable throw.
        Console.level = level;
    }

    /**
     * log at DEBUG level
     * @param tag  identification
     * @param message message to output
     */
    public static void debug(String tag, String message) {
        if (isLoggable(LogLevel.DEBUG)) {
            delegate.debug(tag, message);
        }
    }

    /**
     * log at ERROR level
     * @param tag  identification
     * @param message message to output
     */
    public static void error(String tag, String message) {
        if (isLoggable(LogLevel.ERROR)) {
            delegate.error(tag, message);
        }
    }

    /**
     * Check if the log at given level can be outputted or not
     * @param level message level
     * @return true if the log can be outputted, false otherwise.
     */
    public static boolean isLoggable(LogLevel level) {
        // Compares enum order. At the default WARN, ERROR passes and DEBUG does not, and SUPPRESS
        // blocks both.
        return Console.level.compareTo(level) <= 0;
    }
}
