// Stand-in for the agent's thread-safe counter.
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

public class GuaranteedCounter implements IGuaranteedCounter
{
    private final AtomicInteger count = new AtomicInteger();

    public int next()
    {
        return count.incrementAndGet();
    }

    public int prev()
    {
        return count.decrementAndGet();
    }
}
