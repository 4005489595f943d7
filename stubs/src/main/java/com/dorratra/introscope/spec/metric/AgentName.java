// Stand-in for the EM's agent name: the full name of an agent, e.g. "host|process|agent".
package com.dorratra.introscope.spec.metric;

public class AgentName
{
    private final String name;

    public AgentName(String name)
    {
        this.name = name;
    }

    public boolean equals(Object other)
    {
        return other instanceof AgentName && name.equals(((AgentName) other).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
