// Stand-in for the agent's service interface: a service the agent starts with its profile.
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService
{
    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
