/*
 * Formats java.util.logging records as a local-time timestamp, a colon and the message, with one
 * record per line.
 */
package com.draratro.csx.enclave.client.consolelog;

import com.draratro.csx.enclave.proguard.Keep;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatter for JavaLogger
 */
@Keep
public class JavaLogFormatter extends Formatter {
    private String timestamp() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. Fields are zero-padded, so March 5 at
        // 9:07:03.042 gives "03-05 09:07:03.042". The year is not included.
        return String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-"
                + String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) + " "
                + String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", now.get(Calendar.MINUTE)) + ":"
                + String.format("%02d", now.get(Calendar.SECOND)) + "."
                + String.format("%03d", now.get(Calendar.MILLISECOND));
    }

    @Override
    public String format(LogRecord r) {
        // Uses the raw message as stored, with no level, logger name or parameter substitution.
        return new StringBuffer()
                .append(timestamp()).append(": ")
                .append(r.getMessage()).append("\n")
                .toString();
    }
}
