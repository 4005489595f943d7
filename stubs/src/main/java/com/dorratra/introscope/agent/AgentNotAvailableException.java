// Stand-in for the agent's exception for an agent that is not running.
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception
{
    public AgentNotAvailableException(String message)
    {
        super(message);
    }
}
