package com.dorvano.the.nature.healing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids for PendingIntent request codes. PendingIntents outlive the process, so the count
 * starts from the clock (in seconds) and a restarted app does not hand out an earlier run's ids.
 */
public final class IdGenerator
{
    /**
     * Ids stay ahead of an earlier run's only while that run handed out fewer ids than seconds
     * have passed since.
     */
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    /** A new id, distinct from every earlier one; safe from any thread. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
