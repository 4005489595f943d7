// Stand-in for the EM's metric: a metric name (e.g. "CPU:Utilization %") of one agent.
package com.dorratra.introscope.spec.metric;

public class Metric
{
    private final AgentName agentName;
    private final String metricName;

    public Metric(AgentName agentName, String metricName)
    {
        this.agentName = agentName;
        this.metricName = metricName;
    }

    public AgentName getAgentName()
    {
        return agentName;
    }

    public String toString()
    {
        return agentName + "|" + metricName;
    }
}
