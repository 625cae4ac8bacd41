/*
 * Declares five level methods, verbose through error, each taking a tag and a message, for logging
 * backends.
 */
package com.draratro.csx.enclave.client.consolelog;

/**
 * Interface of logging utility
 */
public interface ConsoleLog {
    public void verbose(String tag, String str);

    public void debug(String tag, String str);

    public void info(String tag, String str);

    public void warning(String tag, String str);

    public void error(String tag, String str);
}
