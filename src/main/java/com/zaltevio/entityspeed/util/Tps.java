package com.zaltevio.entityspeed.util;

/**
 * Runs every tick and records when it ran, so that getTPS can work out the server's real ticks
 * per second.
 */
public class Tps implements Runnable {

    private static final long[] TICKS = new long[100];
    private static volatile int count = 0;

    @Override
    public void run() {
        TICKS[count % TICKS.length] = System.nanoTime();
        count++;
    }

    /**
     * The rate over the last 100 recorded ticks, or 20 (the rate a server aims for) until two
     * ticks are recorded.
     */
    public static double getTPS() {
        int recorded = count;
        int ticks = Math.min(recorded, TICKS.length);
        if (ticks < 2) return 20.0;
        long newest = TICKS[(recorded - 1) % TICKS.length];
        long oldest = TICKS[(recorded - ticks) % TICKS.length];
        return (ticks - 1) / ((newest - oldest) / 1e9);
    }
}
