// Stand-in for the agent's data accumulator factory: every metric is kept in memory by name.
package com.dorratra.introscope.agent;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory
{
    private final Map<String, Object> metrics = new TreeMap<String, Object>();

    public synchronized LongDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name)
    {
        return getLong(name);
    }

    public synchronized LongDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator(String name)
    {
        return getLong(name);
    }

    public synchronized String safeGetStringConstantDataAccumulator(String name, String value)
    {
        metrics.put(name, value);
        return value;
    }

    private LongDataAccumulator getLong(String name)
    {
        Object accumulator = metrics.get(name);
        if (!(accumulator instanceof LongDataAccumulator))
        {
            accumulator = new LongDataAccumulator();
            metrics.put(name, accumulator);
        }
        return (LongDataAccumulator) accumulator;
    }

    synchronized String report()
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> metric : metrics.entrySet())
        {
            text.append(metric.getKey()).append(" = ").append(metric.getValue()).append('\n');
        }
        return text.toString();
    }
}
