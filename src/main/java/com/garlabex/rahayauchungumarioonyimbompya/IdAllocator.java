package com.garlabex.rahayauchungumarioonyimbompya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, such as for PendingIntents.
 */
final class IdAllocator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdAllocator()
    {
    }

    /**
     * @return A code greater than any handed out before; safe from any thread.
     */
    static int next()
    {
        // The first code is 1, and the count is shared by the whole process.
        return lastId.incrementAndGet();
    }
}
