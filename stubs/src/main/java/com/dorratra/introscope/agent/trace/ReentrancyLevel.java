// Stand-in for the agent's reentrancy levels of a tracer.
package com.dorratra.introscope.agent.trace;

public enum ReentrancyLevel
{
    kNone
}
