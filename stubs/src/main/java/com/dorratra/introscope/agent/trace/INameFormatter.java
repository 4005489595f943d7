// Stand-in for the agent's name formatter: fills a probe's metric name template.
package com.dorratra.introscope.agent.trace;

public interface INameFormatter
{
    String INameFormatter_format(String pattern, InvocationData data);
}
