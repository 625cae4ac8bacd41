/*
 * Measures wall-clock milliseconds between start and stop. Because stop resets startTime, calling
 * stop without a prior start, or a second time, returns 0.
 */
package com.draratro.smarttennissensor.server.net;

public class Stopwatch {
    private long startTime = 0;
    private long elapsed = 0;

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public long stop() {
        long elapsed = 0;
        if (this.startTime != 0) {
            elapsed = System.currentTimeMillis() - this.startTime;
            this.elapsed = elapsed;
            this.startTime = 0;
        }
        return elapsed;
    }
}
