// Stand-in for the agent's long-valued data accumulators: counters count incidents, a data point
// keeps its value.
package com.dorratra.introscope.agent;

import java.util.concurrent.atomic.AtomicLong;

public class LongDataAccumulator
{
    private final AtomicLong value = new AtomicLong();

    public void ILongIntervalCounterDataAccumulator_addSingleIncident()
    {
        value.incrementAndGet();
    }

    public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment()
    {
        value.incrementAndGet();
    }

    public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint)
    {
        value.set(dataPoint);
    }

    public String toString()
    {
        return String.valueOf(value.get());
    }
}
