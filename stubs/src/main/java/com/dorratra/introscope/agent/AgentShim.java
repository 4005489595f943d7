// Stand-in for the agent's static access point: hands out the one stand-in agent.
package com.dorratra.introscope.agent;

public class AgentShim
{
    public static IAgent getAgent() throws AgentNotAvailableException
    {
        return Agent.getInstance();
    }
}
