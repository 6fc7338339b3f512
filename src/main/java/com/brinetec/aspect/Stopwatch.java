/*
 * Measures how much time has passed since a stopwatch was created, using wall-clock milliseconds.
 */
package com.brinetec.aspect;

public class Stopwatch {
    private long startTime;

    private Stopwatch() {
        // Timing starts when the object is built, so create() returns a stopwatch that is already
        // running.
        start();
    }

    private Stopwatch start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
