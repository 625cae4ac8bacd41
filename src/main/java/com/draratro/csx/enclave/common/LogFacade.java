package com.draratro.csx.enclave.common;

import com.draratro.csx.enclave.client.consolelog.Console;
import com.draratro.csx.enclave.client.consolelog.Console.LogLevel;

/**
 * Interface facade for logging for SDK class library. Utility class and all functions are static.
 */
public class LogFacade
{
    /**
     * Instance of {@link String} class object used as file name for logging.
     */
    private static final String sourceFileName = LogFacade.class.getSimpleName();

    /**
     * Log option.
     */
    private static Boolean cachedEnabled = null;

    /**
     * Minimum level to be logged.
     */
    private static LogLevel minLevel = LogLevel.SUPPRESS;

    /**
     * Constructor.
     */
    private LogFacade()
    {
        // intercept instantiation
    }

    /**
     * Verbose log.
     *
     * @param sourceFileName
     *            Source file name.
     * @param message
     *            Log message.
     */
    public static void verbose(final String sourceFileName, final String message)
    {
        // Each level method writes only when isLoggable allows it; with minLevel at SUPPRESS that
        // depends on SUPPRESS's place in LogLevel.
        if (LogFacade.isLoggable(LogLevel.VERBOSE))
        {
            Console.getDelegate().verbose(sourceFileName, message);
        }
    }

    private static boolean isLoggable(LogLevel target)
    {
        // A target is logged when it is declared at or after minLevel in LogLevel, because enum
        // compareTo uses declaration order.
        return (minLevel.compareTo(target) <= 0);
    }

    /**
     * Debug log.
     *
     * @param sourceFileName
     *            Source file name.
     * @param message
     *            Log message.
     */
    public static void debug(final String sourceFileName, final String message)
    {
        if (LogFacade.isLoggable(LogLevel.DEBUG))
        {
            Console.getDelegate().debug(sourceFileName, message);
        }
    }

    /**
     * Information log.
     *
     * @param sourceFileName
     *            Source file name.
     * @param message
     *            Log message.
     */
    public static void info(final String sourceFileName, final String message)
    {
        if (LogFacade.isLoggable(LogLevel.INFO))
        {
            Console.getDelegate().info(sourceFileName, message);
        }
    }

    /**
     * Warning log.
     *
     * @param sourceFileName
     *            Source file name.
     * @param message
     *            Log message.
     */
    public static void warn(final String sourceFileName, final String message)
    {
        if (LogFacade.isLoggable(LogLevel.WARN))
        {
            Console.getDelegate().warning(sourceFileName, message);
        }
    }

    /**
     * Error log.
     *
     * @param sourceFileName
     *            Source file name.
     * @param message
     *            Log message.
     */
    public static void error(final String sourceFileName, final String message)
    {
        if (LogFacade.isLoggable(LogLevel.ERROR))
        {
            Console.getDelegate().error(sourceFileName, message);
        }
    }
}
