package com.draratro.csx.response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Constants {

    /**
     * Sizes are Long byte counts: 50 * 1024 * 1024 = 52,428,800 and 5 * 1024 * 1024 = 5,242,880.
     */
    public static final Map<String, Object> limits = new ConcurrentHashMap<String, Object>() {
        {
            // max file size (50 MiB)
            put("fileSize", 50L * 1024L * 1024L);

            // max sensor data size (5 MiB)
            put("sensorDataSize", 5L * 1024L * 1024L);
        }
    };

}
